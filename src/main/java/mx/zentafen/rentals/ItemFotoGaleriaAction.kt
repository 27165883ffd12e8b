/*
 * Calls fotoGaleria with the item's id, passing null if the map lacks one.
 */
package mx.zentafen.rentals

class ItemFotoGaleriaAction(
    private val activity: MainActivity,
    private val item: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        with(activity) { fotoGaleria(item["id"]) }
    }
}
