/*
 * Calls sincronizarSupabase with true, unlike CardHeaderSyncAction, which passes no argument.
 */
package mx.zentafen.rentals

class PaquetesSincronizarAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { sincronizarSupabase(true) }
    }
}
