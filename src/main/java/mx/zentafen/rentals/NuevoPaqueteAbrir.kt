/*
 * Builds the scanning screen for a newly created package; the map must contain "id" or the call
 * throws.
 */
package mx.zentafen.rentals

import android.view.View

internal class NuevoPaqueteAbrir(
    private val activity: MainActivity,
    private val nuevo: Map<String, String>
) : () -> View {
    override fun invoke(): View = activity.paquetesEscaneando(nuevo["id"]!!)
}
