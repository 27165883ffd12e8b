/*
 * Calls fotoCamara with the stored id, which may be null.
 */
package mx.zentafen.rentals

class ItemDialogoCamaraAction(
    private val activity: MainActivity,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        with(activity) { fotoCamara(id) }
    }
}
