/*
 * Adds item to rid with the quantity typed in the dialog, leaves a notice in aviso and goes back.
 */
package mx.zentafen.rentals

internal class ElegirItemAgregarAccion(private val v: List<String>, private val activity: MainActivity, private val rid: String, private val item: Map<String, String>) : () -> Unit {
    override fun invoke() {
        // Only whole numbers pass: "2.5" or blank throws before anything is added, while 0 and
        // negative values are accepted here.
        val n = v[0].trim().toIntOrNull() ?: throw IllegalArgumentException("La cantidad debe ser un número entero.")
        activity.s.agregarLinea(rid, "item", item["id"]!!, n)
        // The notice is stored on aviso instead of shown with say, just before onBackPressed
        // leaves the screen.
        activity.aviso = item["nombre"].toString() + " agregado." to false
        activity.onBackPressed()
    }

}
