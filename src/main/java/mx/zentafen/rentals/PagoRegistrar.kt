/*
 * Records a payment for id from a four-field form, with commas stripped from the amount and
 * unparsable text taken as 0.0, then runs the optional follow-up.
 */
package mx.zentafen.rentals

internal class PagoRegistrar(
    private val activity: MainActivity,
    private val id: String,
    private val v: List<String>,
    private val luego: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        activity.s.registrarPago(id, v[0].replace(",", "").toDoubleOrNull() ?: 0.0, v[1], v[2], v[3])
        luego?.invoke()
    }
}
