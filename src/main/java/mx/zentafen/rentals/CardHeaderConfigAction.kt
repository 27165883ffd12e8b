/*
 * Calls sfx.play with click, then pushes a CardHeaderConfigView built on the same activity.
 */
package mx.zentafen.rentals

class CardHeaderConfigAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            sfx.play("click")
            push(CardHeaderConfigView(activity))
        }
    }
}
