/*
 * Deferred action that sets record id to state e through the activity's store.
 */
package mx.zentafen.rentals

internal class MoverCambiarEstado(
    private val activity: MainActivity,
    private val id: String,
    private val e: String
) : () -> Unit {
    override fun invoke() {
        activity.s.cambiarEstado(id, e)
    }
}
