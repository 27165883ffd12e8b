/*
 * Deferred action that opens the new-quotation dialog on the activity.
 */
package mx.zentafen.rentals

internal class VerRentasNuevaCotizacion(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.nuevaCotizacionDialogo()
}
