/*
 * Requests authorization and reports failure on a null token. Otherwise it looks up the account
 * email on a background thread, then saves it to settings and announces it on the UI thread.
 */
package mx.zentafen.rentals

internal class ConfiguracionAutorizar(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.autorizar { token -> if (token == null) activity.say("No se completó el inicio de sesión.", true) else Thread { val email = Google(token).email(); activity.runOnUiThread { activity.s.email = email; activity.s.save(); activity.say("Sesión iniciada como $email.") } }.start() }
}
