/*
 * Callback that runs sincronizarSupabase with its flag argument set to true.
 */
package mx.zentafen.rentals

internal class ChecklistSincronizar(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.sincronizarSupabase(true) }
}
