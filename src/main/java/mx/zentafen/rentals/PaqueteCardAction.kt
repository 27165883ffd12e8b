/*
 * Pushes a PaqueteCardView for the same pid, with no click sound.
 */
package mx.zentafen.rentals

class PaqueteCardAction(
    private val activity: MainActivity,
    private val pid: String,
) : () -> Unit {
    override fun invoke() {
        with(activity) { push(PaqueteCardView(activity, pid)) }
    }
}
