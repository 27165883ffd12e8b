/*
 * Pushes a percentage and step text to the loading screen's bar and labels, and shows a note when
 * one is given.
 */
package mx.zentafen.rentals

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal class PantallaCargaProgreso(
    private val bar: ProgressBar,
    private val pct: TextView,
    private val paso: TextView,
    private val nota: TextView
) : (Int, String, String?) -> Unit {
    override fun invoke(p: Int, t: String, s: String?) {
        bar.progress = p
        pct.text = "$p %"
        paso.text = t
        // A null note leaves the note view unchanged, so a note that was shown once stays visible.
        if (s != null) {
            nota.text = s
            nota.visibility = View.VISIBLE
        }
    }
}
