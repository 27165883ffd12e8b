/*
 * Takes ref out of package paqId by setting its quantity to 0 through the same
 * cambiarCantidadEnPaquete call the plus and minus rows use.
 */
package mx.zentafen.rentals

internal class FilaRetirar(private val activity: MainActivity, private val paqId: String, private val ref: String, private val fol: String) : () -> Unit {
    override fun invoke() {
        activity.s.cambiarCantidadEnPaquete(paqId, ref, 0)
        activity.sfx.play("guardar")
        activity.say("Equipo " + fol + " retirado del paquete " + paqId + ".")
    }

}
