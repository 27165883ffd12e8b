/*
 * Renders the contract for the given id as a PDF through the activity's pdf helper.
 */
package mx.zentafen.rentals

internal class ContratoPdfAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.pdf("el contrato") { it.contrato(id) } }
}
