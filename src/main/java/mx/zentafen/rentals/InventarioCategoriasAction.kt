/*
 * Pushes an InventarioCategoriasView built on the same activity, with no click sound.
 */
package mx.zentafen.rentals

class InventarioCategoriasAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { push(InventarioCategoriasView(activity)) }
    }
}
