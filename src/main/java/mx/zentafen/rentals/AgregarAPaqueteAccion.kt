/*
 * Shows the existing packages in a dialog and, once one is chosen, scans the unit into it, saves
 * and reports the result.
 */
package mx.zentafen.rentals

/** Agrega la unidad a un paquete elegido en un diálogo. */
class AgregarAPaqueteAccion(
    private val activity: MainActivity,
    private val fields: Map<String, String>,
    private val itemId: String,
) : () -> Unit {
    override fun invoke() {
        val paquetes = activity.s.all("paquetes").sortedBy { it["id"] }
        // Returning here also keeps opciones.first() from failing on an empty list.
        if (paquetes.isEmpty()) {
            activity.say("No hay paquetes creados.", true); return
        }
        // Options read "id · nombre"; the handler keeps the text before "·", so "P3 · Boda" yields
        // "P3".
        val opciones = paquetes.map { "${it["id"]} · ${it["nombre"]}" }
        activity.dialogo("Agregar ${fields["folio"]} a paquete", fields["nombre"] ?: "",
            listOf(Triple("Paquete destino", opciones.first(), opciones)), "Agregar") { v ->
            val pid = v[0].substringBefore("·").trim()
            val r = activity.s.escanearEnPaquete(pid, fields["folio"] ?: itemId)
            activity.s.save(); activity.sfx.play("guardar"); activity.say(r.msg)
        }
    }
}
