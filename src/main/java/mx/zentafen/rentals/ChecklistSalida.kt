/*
 * Replaces the top of the non-empty screen stack with the salida checklist for rid, then
 * re-renders.
 */
package mx.zentafen.rentals

internal class ChecklistSalida(private val activity: MainActivity, private val rid: String) : () -> Unit {
    override fun invoke() { activity.stack[activity.stack.size - 1] = { activity.checklist(rid, "salida") }; activity.render() }
}
