/*
 * Calls sfx.play with click, then sincronizarSupabase with no argument.
 */
package mx.zentafen.rentals

class CardHeaderSyncAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            sfx.play("click")
            sincronizarSupabase()
        }
    }
}
