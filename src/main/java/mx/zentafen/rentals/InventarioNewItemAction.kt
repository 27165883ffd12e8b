/*
 * Calls itemDialogo with a null id instead of an existing item's id.
 */
package mx.zentafen.rentals

class InventarioNewItemAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { itemDialogo(null) }
    }
}
