/*
 * After the user confirms, marks one version as the signed, current one, then plays the save sound
 * and reports the version number.
 */
package mx.zentafen.rentals

internal class MarcarFirmadaAction(private val activity: MainActivity, private val v: Map<String, String>) : () -> Unit {
    override fun invoke() {
        activity.confirmar("La V" + v["num"] + " quedará como la versión firmada y vigente.", "Marcar firmada") {
            activity.seguro("marcar la versión") {
                // The version map must carry an id. Otherwise !! throws, inside seguro.
                activity.s.marcarFirmada(v["id"]!!)
                activity.sfx.play("guardar")
                activity.say("V" + v["num"] + " marcada como firmada.")
            }
        }
    }
}
