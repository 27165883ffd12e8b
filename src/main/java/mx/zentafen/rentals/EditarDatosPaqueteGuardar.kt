/*
 * Saves the package edit form: rejects a blank name, parses the discount, then writes name, second
 * field, discount and the package's current lines and persists.
 */
package mx.zentafen.rentals

internal class EditarDatosPaqueteGuardar(private val v: List<String>, private val activity: MainActivity, private val paqId: String, private val p: Map<String, String>) : () -> Unit {
    override fun invoke() {
        if (v[0].isBlank()) throw IllegalArgumentException("Escriba el nombre del paquete.")
        // Decimals are truncated, so "12.9" gives 12; blank or non-numeric text falls back to 10.
        val descuento = v[2].trim().toDoubleOrNull()?.toInt() ?: 10
        // Discount is clamped to 0..90, so 120 becomes 90 and -5 becomes 0.
        activity.s.guardarPaqueteOperativo(paqId, v[0].trim(), v[1].trim(), descuento.coerceIn(0, 90), activity.s.lineasPaquete(p))
        activity.s.save()
        activity.sfx.play("guardar")
        activity.say("Paquete " + paqId + " actualizado.")
    }

}
