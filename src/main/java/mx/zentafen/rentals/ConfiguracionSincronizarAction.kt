/*
 * Zero-argument callback that runs sincronizar on the held MainActivity each time it is invoked.
 */
package mx.zentafen.rentals

internal class ConfiguracionSincronizarAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.sincronizar()
    }
}
