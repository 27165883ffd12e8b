/*
 * Watches one dialog text field: after every edit it copies the text into vals[i] and rebuilds the
 * fila suggestion row through dialogoLlenar using sug.
 */
package mx.zentafen.rentals

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

internal class DialogoCajaWatcher(private val vals: MutableList<String>, private val i: Int, private val fila: LinearLayout, private val sug: (String) -> List<String>, private val activity: MainActivity, private val inp: EditText) : TextWatcher {

    /**
     * The two earlier callbacks do nothing; all work waits until the edit has been applied.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(e: Editable?) {
        // vals[i] always holds the latest text, so the dialog reads current input without querying
        // the field.
        vals[i] = e.toString()
        // The fresh text is passed so that sug is evaluated against what was just typed.
        dialogoLlenar(fila, sug, activity, inp, e.toString())
    }

}
