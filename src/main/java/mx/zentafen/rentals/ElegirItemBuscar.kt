/*
 * Copies the search field text into activity.busca and calls render so the screen is rebuilt with
 * that value.
 */
package mx.zentafen.rentals

import android.widget.EditText

internal class ElegirItemBuscar(private val activity: MainActivity, private val inp: EditText) : () -> Unit {
    override fun invoke() {
        activity.busca = inp.text.toString()
        activity.render()
    }

}
