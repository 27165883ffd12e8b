/*
 * Callable wrapper that opens the activity's crewDialogo for one id.
 */
package mx.zentafen.rentals

internal class CrewDialogoAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.crewDialogo(id) }
}
