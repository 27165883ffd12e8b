/*
 * Sets a unit's estado to e via upsert, then plays a sound and confirms.
 */
package mx.zentafen.rentals

internal class UnidadHacer(
    private val activity: MainActivity,
    private val uid: String,
    private val e: String,
    private val u: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        // Sends only id and estado; the note text uses u's prior estado, e.g. "A1: Fuera -> Baja".
        activity.s.upsert(
            "unidades",
            mapOf("id" to uid, "estado" to e),
            "estado de unidad",
            "${u["serie"]}: ${u["estado"]} -> $e",
        )
        activity.sfx.play("guardar")
        activity.say("Unidad en estado $e.")
    }
}
