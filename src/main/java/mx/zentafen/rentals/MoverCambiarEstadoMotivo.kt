/*
 * Changes record id to state e, passing the first form value as the reason or a fixed text when
 * that value is blank.
 */
package mx.zentafen.rentals

internal class MoverCambiarEstadoMotivo(
    private val activity: MainActivity,
    private val id: String,
    private val e: String,
    private val v: List<String>
) : () -> Unit {
    override fun invoke() {
        activity.s.cambiarEstado(id, e, v[0].ifBlank { "Sin motivo indicado" })
    }
}
