/*
 * When invoked, returns the view that paquetesEscaneando builds for the stored pid.
 */
package mx.zentafen.rentals

import android.view.View

class PaqueteCardView(
    private val activity: MainActivity,
    private val pid: String,
) : () -> View {
    override fun invoke(): View =
        with(activity) { paquetesEscaneando(pid) }
}
