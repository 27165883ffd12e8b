/*
 * Callback that forwards rid and tipo to the activity's escanearCk.
 */
package mx.zentafen.rentals

internal class ChecklistEscanear(private val activity: MainActivity, private val rid: String, private val tipo: String) : () -> Unit {
    override fun invoke() = activity.escanearCk(rid, tipo)
}
