/*
 * Pushes the "entrada" checklist view for the given id through the activity's push.
 */
package mx.zentafen.rentals

internal class ChecklistEntradaAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.push { activity.checklist(id, "entrada") } }
}
