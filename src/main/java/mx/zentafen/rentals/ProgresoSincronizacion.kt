/*
 * Maps sync progress onto the loading screen's 30–100 range and picks a step label, always on the
 * UI thread.
 */
package mx.zentafen.rentals

internal class ProgresoSincronizacion(
    private val activity: MainActivity,
    private val cb: (Int, String, String?) -> Unit
) : (Int, Int, String) -> Unit {
    override fun invoke(i: Int, total: Int, msg: String) {
        activity.runOnUiThread {
            // Example: i=2 of total=4 gives 30+140/4=65; a total of 0 is treated as 1 to avoid
            // division by zero.
            val pct = 30 + (i * 70 / maxOf(total, 1))
            cb(
                pct,
                if (msg.contains("Esperando") || msg.contains("espera", true))
                    "Esperando a Google..."
                else if (i >= 3) "Sincronizando fotos..." else "Sincronizando inventario...",
                null
            )
        }
    }
}
