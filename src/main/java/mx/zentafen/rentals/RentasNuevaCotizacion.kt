/*
 * Deferred action that opens the new-quotation dialog on the activity.
 */
package mx.zentafen.rentals

private class RentasNuevaCotizacion(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.nuevaCotizacionDialogo()
}
