/*
 * Starts elegirFoto keyed "director:" plus this id, labeled as optional.
 */
package mx.zentafen.rentals

internal class RentaElegirFotoDirector(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.elegirFoto("director:" + id, "Imagen del director (opcional)")
}
