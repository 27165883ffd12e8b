/*
 * Callback that forwards rid and tipo to the activity's manualCk.
 */
package mx.zentafen.rentals

internal class ChecklistManual(private val activity: MainActivity, private val rid: String, private val tipo: String) : () -> Unit {
    override fun invoke() = activity.manualCk(rid, tipo)
}
