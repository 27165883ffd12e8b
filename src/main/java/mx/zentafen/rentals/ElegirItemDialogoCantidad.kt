/*
 * Opens a one-field quantity dialog, titled with the item's folio and defaulting to 1, whose
 * values go to ElegirItemCantidadAccion.
 */
package mx.zentafen.rentals

internal class ElegirItemDialogoCantidad(private val activity: MainActivity, private val item: Map<String, String>, private val rid: String) : () -> Unit {
    override fun invoke() {
        // item["nombre"]!! throws when the item map has no nombre, so the dialog never opens.
        activity.dialogo("Agregar " + item["folio"], item["nombre"]!!, listOf(Triple("Cantidad", "1", null)), "Agregar") { ElegirItemCantidadAccion(activity, rid, item)(it) }
    }

}
