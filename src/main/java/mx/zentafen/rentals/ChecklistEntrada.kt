/*
 * Replaces the top of the non-empty screen stack with the entrada checklist for rid, then
 * re-renders.
 */
package mx.zentafen.rentals

internal class ChecklistEntrada(private val activity: MainActivity, private val rid: String) : () -> Unit {
    override fun invoke() { activity.stack[activity.stack.size - 1] = { activity.checklist(rid, "entrada") }; activity.render() }
}
