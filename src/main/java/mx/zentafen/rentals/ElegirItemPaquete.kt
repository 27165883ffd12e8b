/*
 * Zero-argument callback that opens elegirItemParaPaqueteDialogo on the activity for paqId.
 */
package mx.zentafen.rentals

internal class ElegirItemPaquete(private val activity: MainActivity, private val paqId: String) : () -> Unit {
    override fun invoke() {
        activity.elegirItemParaPaqueteDialogo(paqId)
    }

}
