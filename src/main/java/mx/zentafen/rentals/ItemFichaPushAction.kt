/*
 * Pushes an ItemFichaViewFromCard that holds this item's map.
 */
package mx.zentafen.rentals

class ItemFichaPushAction(
    private val activity: MainActivity,
    private val item: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        with(activity) { push(ItemFichaViewFromCard(activity, item)) }
    }
}
