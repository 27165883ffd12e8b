/*
 * Attaches the photo file as the director image of the rental whose id follows the colon in
 * itemId, then saves and confirms.
 */
package mx.zentafen.rentals

import java.io.File

/** Guarda la foto del director en blanco y negro. */
class FotoDirectorAccion(
    private val itemId: String,
    private val activity: MainActivity,
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        val id = itemId.substringAfter(":")
        activity.s.ponerFotoDirector(id, file); activity.s.save(); activity.sfx.play("guardar")
        // Pushes the rental screen only when the stack holds at most one screen.
        if (activity.stack.size <= 1) activity.push { activity.renta(id) }
        activity.say("Imagen del director guardada en blanco y negro (carpeta Director). " +
                "Se enviará a la PC al sincronizar.")
    }
}
