/*
 * Shows the stored photo of a signed contract version, or asks the user to pick one when none
 * exists.
 */
package mx.zentafen.rentals

internal class FotoFirmadaAction(private val activity: MainActivity, private val v: Map<String, String>) : () -> Unit {
    override fun invoke() {
        val file = activity.s.fotoFirmada(v)
        // With a photo present, the viewer's extra action lets the user replace it. Both branches
        // tag the pick with "firmado:" plus the version id.
        if (file != null) {
            activity.verImagen(file, "Contrato firmado V" + v["num"]) {
                activity.elegirFoto("firmado:" + v["id"], "Foto del contrato firmado V" + v["num"])
            }
        } else {
            activity.elegirFoto("firmado:" + v["id"], "Foto del contrato firmado V" + v["num"])
        }
    }
}
