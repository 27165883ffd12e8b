/*
 * Callback that opens the admin login dialog.
 */
package mx.zentafen.rentals

internal class ConfiguracionLoginAdmin(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.dialogoLoginAdmin()
}
