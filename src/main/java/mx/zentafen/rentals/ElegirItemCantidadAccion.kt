/*
 * Takes the quantity dialog values and hands activity.seguro a label plus an
 * ElegirItemAgregarAccion that performs the add.
 */
package mx.zentafen.rentals

internal class ElegirItemCantidadAccion(private val activity: MainActivity, private val rid: String, private val item: Map<String, String>) : (List<String>) -> Unit {
    override fun invoke(v: List<String>) {
        activity.seguro("agregar el artículo", ElegirItemAgregarAccion(v, activity, rid, item))
    }

}
