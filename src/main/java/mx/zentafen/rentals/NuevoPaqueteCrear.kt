/*
 * Creates a package from a three-field form, saves the store, sets a notice and then opens the new
 * package's scanning screen.
 */
package mx.zentafen.rentals

internal class NuevoPaqueteCrear(
    private val v: List<String>,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // A blank name stops here with an exception, before anything is stored or saved.
        if (v[0].isBlank()) throw IllegalArgumentException("Escriba el nombre del paquete.")
        // The discount is parsed as a decimal and truncated, so "12.9" gives 12; unparsable text
        // gives 15, and the value is then clamped to 0–90.
        val descuento = v[2].trim().toDoubleOrNull()?.toInt() ?: 15
        val p = activity.s.guardarPaqueteOperativo(null, v[0].trim(), v[1].trim(), descuento.coerceIn(0, 90), emptyList())
        activity.s.save()
        activity.sfx.play("guardar")
        activity.aviso = "Paquete ${p["id"]} creado. Escanee los equipos para integrarlos." to false
        activity.push(NuevoPaqueteAbrir(activity, p))
    }
}
