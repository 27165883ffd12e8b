/*
 * Tries an admin sign-in with the user and password fields; on success it plays a sound, resets
 * navigation to the start screen and confirms, otherwise it shows an error.
 */
package mx.zentafen.rentals

import android.widget.EditText

internal class PantallaLoginAdminAccion(
    private val activity: MainActivity,
    private val iu: EditText,
    private val ip: EditText
) : () -> Unit {
    override fun invoke() {
        if (AutenticacionAdmin.iniciarSesion(activity, activity.s, iu.text.toString(), ip.text.toString())) {
            activity.sfx.play("guardar")
            // The stack is cleared before the push, so screens from before the sign-in are no
            // longer kept.
            activity.stack.clear()
            activity.push(PantallaLoginInicio(activity))
            activity.say("Sesión Admin iniciada.")
        } else activity.say("Credenciales inválidas. Verifique usuario Admin y contraseña.", true)
    }
}
