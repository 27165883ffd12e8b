/*
 * Callable wrapper that opens the activity's paqueteDialogo for one id.
 */
package mx.zentafen.rentals

internal class PaqueteDialogoAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.paqueteDialogo(id) }
}
