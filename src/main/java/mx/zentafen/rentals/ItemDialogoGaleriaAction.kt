/*
 * Calls fotoGaleria with the stored id, which may be null.
 */
package mx.zentafen.rentals

class ItemDialogoGaleriaAction(
    private val activity: MainActivity,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        with(activity) { fotoGaleria(id) }
    }
}
