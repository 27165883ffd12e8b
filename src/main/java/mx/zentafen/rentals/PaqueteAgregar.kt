/*
 * Adds to record rid the package whose name equals the first form value.
 */
package mx.zentafen.rentals

internal class PaqueteAgregar(
    private val ps: List<Map<String, String>>,
    private val activity: MainActivity,
    private val rid: String,
    private val v: List<String>
) : () -> Unit {
    override fun invoke() {
        // first throws if no package has that name; if names repeat, the earliest match in ps is
        // used.
        val p = ps.first { it["nombre"] == v[0] }
        activity.s.agregarPaquete(rid, p["id"]!!)
        activity.sfx.play("guardar")
        activity.say("Paquete ${p["nombre"]} agregado.")
    }
}
