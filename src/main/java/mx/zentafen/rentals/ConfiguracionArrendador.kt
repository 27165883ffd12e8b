/*
 * Callback that opens the activity's arrendador dialog without any arguments.
 */
package mx.zentafen.rentals

internal class ConfiguracionArrendador(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.arrendadorDialogo() }
}
