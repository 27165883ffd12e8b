/*
 * Validates and stores the settings form. A blank name stops with a warning, as does any message
 * returned by Google.validarHoja. Otherwise the trimmed name and sheet are saved and a sound
 * plays. The screen stack is then reset to hold only inicio.
 */
package mx.zentafen.rentals

import android.widget.EditText

internal class ConfiguracionGuardar(private val nameInput: EditText, private val activity: MainActivity, private val sheetInput: EditText) : () -> Unit {
    override fun invoke() {
        if (nameInput.text.isBlank()) return activity.say("Escriba su nombre.", true)
        // A non-null result is shown as the error and aborts the save.
        Google.validarHoja(sheetInput.text.toString())?.let { return activity.say(it, true) }
        activity.s.usuario = nameInput.text.toString().trim(); activity.s.sheet = sheetInput.text.toString().trim(); activity.s.save(); activity.sfx.play("guardar")
        activity.stack.clear(); activity.stack.add { activity.inicio() }
        activity.say("Configuración guardada.")
    }
}
