/*
 * Clears the rental's director image through activity.s, calls save, then shows a message that the
 * file stays on record.
 */
package mx.zentafen.rentals

internal class RentaQuitarFotoDirectorAccion(
    private val activity: MainActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        activity.s.quitarFotoDirector(id)
        activity.s.save()
        activity.say("Imagen del director quitada. El archivo se conserva en el expediente.")
    }
}
