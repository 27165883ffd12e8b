/*
 * Adds the crew entry picked in a dialog to rid as a one-unit "crew" line, then announces its
 * name.
 */
package mx.zentafen.rentals

internal class CrewDialogoAgregar(private val cr: List<Map<String, String>>, private val activity: MainActivity, private val rid: String, private val v: List<String>) : () -> Unit {
    override fun invoke() {
        // first throws NoSuchElementException when no entry's nombre equals v[0], and !! throws if
        // that entry has no id.
        activity.s.agregarLinea(rid, "crew", cr.first { it["nombre"] == v[0] }["id"]!!, 1)
        activity.say(cr.first { it["nombre"] == v[0] }["nombre"] + " agregado.")
    }

}
