/*
 * Saves the collection responsible for a rental and persists the store. It then shows the message
 * from estadoPorEscaneo, or a default one when that message is blank.
 */
package mx.zentafen.rentals

internal class RecolectorGuardarAction(private val v: List<String>, private val activity: MainActivity, private val rid: String) : () -> Unit {
    override fun invoke() {
        // v[0] holds the typed name. Blank input throws before anything is written.
        if (v[0].isBlank()) throw IllegalArgumentException("Capture el responsable de recolección.")
        activity.s.upsert("rentas", linkedMapOf("id" to rid, "recolector" to v[0].trim()), "edición", "recolector")
        val s = activity.s.estadoPorEscaneo(rid); activity.s.save(); activity.sfx.play("guardar")
        activity.say(if (s.isBlank()) "Responsable guardado." else s)
    }
}
