/*
 * Zero-argument callback that calls agregarCodigoAPaqueteDialogo on the activity for the stored
 * paqId.
 */
package mx.zentafen.rentals

internal class AgregarCodigoPaquete(private val activity: MainActivity, private val paqId: String) : () -> Unit {
    override fun invoke() {
        activity.agregarCodigoAPaqueteDialogo(paqId)
    }

}
