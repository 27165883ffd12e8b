/*
 * Deferred action that starts sincronizarSupabase on the activity.
 */
package mx.zentafen.rentals

internal class VerRentasSincronizar(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.sincronizarSupabase()
}
