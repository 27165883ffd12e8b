/*
 * Cancels record id from a three-value form; v[1] has its commas stripped before parsing, so
 * "1,250.50" becomes 1250.5, and unparsable text becomes 0.0.
 */
package mx.zentafen.rentals

internal class MoverCancelar(
    private val activity: MainActivity,
    private val id: String,
    private val v: List<String>
) : () -> Unit {
    override fun invoke() {
        activity.s.cancelar(id, v[0], v[1].replace(",", "").toDoubleOrNull() ?: 0.0, v[2])
    }
}
