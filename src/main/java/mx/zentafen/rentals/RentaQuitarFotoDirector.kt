/*
 * Wraps the image removal in seguro, handing it RentaQuitarFotoDirectorAccion as the action.
 */
package mx.zentafen.rentals

internal class RentaQuitarFotoDirector(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.seguro("quitar la imagen", RentaQuitarFotoDirectorAccion(activity, id))
}
