/*
 * Calls the activity's escanearQrInventario and nothing else when invoked.
 */
package mx.zentafen.rentals

class InventarioScanAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { escanearQrInventario() }
    }
}
