/*
 * Signs the admin out and empties the screen stack. It then pushes the admin login screen, so that
 * screen is the only one left.
 */
package mx.zentafen.rentals

internal class ConfiguracionCerrarSesion(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        AutenticacionAdmin.cerrarSesion(activity)
        activity.stack.clear()
        activity.push { activity.pantallaLoginAdmin() }
    }
}
