/*
 * Zero-argument callback that opens editarDatosPaqueteDialogo on the activity for paqId.
 */
package mx.zentafen.rentals

internal class EditarDatosPaquete(private val activity: MainActivity, private val paqId: String) : () -> Unit {
    override fun invoke() {
        activity.editarDatosPaqueteDialogo(paqId)
    }

}
