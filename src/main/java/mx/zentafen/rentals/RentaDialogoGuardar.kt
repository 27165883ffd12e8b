/*
 * Saves a rental from paired field names and values, then either opens the new quotation or
 * reports the update. It pairs claves with v, stores the record through activity.s, and uses a
 * null r to tell a new record from an edit.
 */
package mx.zentafen.rentals

internal class RentaDialogoGuardar(
    private val claves: List<String>,
    private val v: List<String>,
    private val activity: MainActivity,
    private val rid: String?,
    private val r: Map<String, String>?,
) : () -> Unit {
    override fun invoke() {
        // zip stops at the shorter list, and a repeated key keeps its last value.
        val fields = claves.zip(v).toMap().toMutableMap()
        // El solicitante se toma del campo Cliente.
        fields["solicita"] = fields["cliente"]!!.trim()
        // Looked up before guardarRenta so it reflects whether the client existed prior to this
        // save.
        val sonNuevo = activity.s.clientePorNombre(fields["cliente"]!!, false) == null
        val saved = activity.s.guardarRenta(rid, fields["cliente"]!!, fields)
        val altaAviso = if (sonNuevo) " Cliente nuevo dado de alta: ${activity.s.get("clientes", saved["cliente_id"])?.get("nombre")}." else ""
        if (r == null) {
            activity.sfx.play("st_cotizacion")
            activity.aviso = "Cotización ${saved["folio"]} creada. Agregue el equipo.$altaAviso" to false
            activity.push(RentaDialogoVer(activity, saved))
        } else {
            activity.sfx.play("guardar")
            activity.say("Datos de ${saved["folio"]} guardados.$altaAviso")
        }
    }
}
