/*
 * Renders the quotation for the given id as a PDF through the activity.
 */
package mx.zentafen.rentals

internal class CotizacionPdfAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.pdf("la cotización") { it.cotizacion(id) } }
}
