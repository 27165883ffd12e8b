/*
 * Calls the activity's opcionesEtiquetas and nothing else when invoked.
 */
package mx.zentafen.rentals

class InventarioEtiquetasAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { opcionesEtiquetas() }
    }
}
