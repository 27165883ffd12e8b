/*
 * Raises line ref in package paqId to one more than the captured qty, plays the save sound and
 * reports the new count.
 */
package mx.zentafen.rentals

internal class FilaCantidadMas(private val activity: MainActivity, private val paqId: String, private val ref: String, private val qty: Int, private val fol: String) : () -> Unit {
    override fun invoke() {
        // qty is fixed when the row is built, so invoking twice still sets qty + 1, not qty + 2.
        activity.s.cambiarCantidadEnPaquete(paqId, ref, qty + 1)
        activity.sfx.play("guardar")
        activity.say("Cantidad incrementada para " + fol + " (" + (qty + 1) + ").")
    }

}
