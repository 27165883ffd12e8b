/*
 * Calls the activity's opcionesInventario and nothing else when invoked.
 */
package mx.zentafen.rentals

class InventarioOpcionesAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { opcionesInventario() }
    }
}
