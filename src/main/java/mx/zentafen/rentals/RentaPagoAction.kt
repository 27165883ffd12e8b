/*
 * Opens the payment dialog with a payment kind chosen from the rental.
 */
package mx.zentafen.rentals

internal class RentaPagoAction(private val activity: MainActivity, private val id: String, private val r: Map<String, String>) : () -> Unit {
    override fun invoke() {
        activity.pagoDialogo(
            id,
            when {
                activity.s.pagado(id) <= 0 -> "Anticipo"
                activity.s.saldo(r) > 0 && r["estado"] == "Devolución" -> "Liquidación"
                else -> "Abono"
            }
        )
    }
}
