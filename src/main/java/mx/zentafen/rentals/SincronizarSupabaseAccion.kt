/*
 * Zero-argument callback that runs sincronizarSupabase on the activity with its flag set to true.
 */
package mx.zentafen.rentals

internal class SincronizarSupabaseAccion(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.sincronizarSupabase(true)
    }

}
