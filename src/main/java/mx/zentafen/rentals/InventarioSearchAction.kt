/*
 * Reads the input's text at invoke time, not at construction, stores it in busca, then calls
 * render.
 */
package mx.zentafen.rentals

import android.widget.EditText

class InventarioSearchAction(
    private val activity: MainActivity,
    private val input: EditText,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            busca = input.text.toString()
            render()
        }
    }
}
