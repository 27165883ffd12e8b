/*
 * Sets line ref in paqId to one less than the captured qty, then plays the save sound and
 * confirms.
 */
package mx.zentafen.rentals

internal class FilaCantidadMenos(private val activity: MainActivity, private val paqId: String, private val ref: String, private val qty: Int, private val fol: String) : () -> Unit {
    override fun invoke() {
        // With qty 1 this sends 0, the same value FilaRetirar uses to take the line out.
        activity.s.cambiarCantidadEnPaquete(paqId, ref, qty - 1)
        activity.sfx.play("guardar")
        activity.say("Cantidad actualizada para " + fol + ".")
    }

}
