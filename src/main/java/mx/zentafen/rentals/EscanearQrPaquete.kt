/*
 * Zero-argument callback that starts escanearQrParaPaquete for paqId with its flag set to true.
 */
package mx.zentafen.rentals

internal class EscanearQrPaquete(private val activity: MainActivity, private val paqId: String) : () -> Unit {
    override fun invoke() {
        activity.escanearQrParaPaquete(paqId, true)
    }

}
