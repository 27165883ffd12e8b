/*
 * Sets the activity's filtroCatInv to the given pref, then calls render, in that order.
 */
package mx.zentafen.rentals

class InventarioCategoryFilterAction(
    private val activity: MainActivity,
    private val pref: String,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            filtroCatInv = pref
            render()
        }
    }
}
