/*
 * Callback that runs sincronizarSupabase with its default arguments.
 */
package mx.zentafen.rentals

internal class ConfiguracionSincronizar(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.sincronizarSupabase()
}
