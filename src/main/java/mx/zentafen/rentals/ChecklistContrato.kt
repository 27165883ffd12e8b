/*
 * Callback that asks activity.pdf for "el contrato", building it with contrato(rid).
 */
package mx.zentafen.rentals

internal class ChecklistContrato(private val activity: MainActivity, private val rid: String) : () -> Unit {
    override fun invoke() = activity.pdf("el contrato") { it.contrato(rid) }
}
