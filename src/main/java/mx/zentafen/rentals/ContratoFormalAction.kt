/*
 * Inside activity.seguro, creates a new "formal" version for the record, saves the store and plays
 * the save sound. It then renders that version as a PDF titled with its number.
 */
package mx.zentafen.rentals

internal class ContratoFormalAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() {
        activity.seguro("generar el contrato formal") {
            val v = activity.s.nuevaVersion(id, "formal")
            activity.s.save(); activity.sfx.play("guardar")
            activity.pdf("el contrato formal V" + v["num"]) { it.contratoFormal(id, v) }
        }
    }
}
