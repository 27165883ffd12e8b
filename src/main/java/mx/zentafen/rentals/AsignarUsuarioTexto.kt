/*
 * Callback that writes the captured usuario string into the given text field.
 */
package mx.zentafen.rentals

import android.widget.EditText

internal class AsignarUsuarioTexto(private val input: EditText, private val usuario: String) : () -> Unit {
    override fun invoke() { input.setText(usuario) }
}
