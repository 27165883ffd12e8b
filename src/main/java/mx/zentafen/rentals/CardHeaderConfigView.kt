/*
 * When invoked, returns the view built by the activity's configuracion.
 */
package mx.zentafen.rentals

import android.view.View

class CardHeaderConfigView(
    private val activity: MainActivity,
) : () -> View {
    override fun invoke(): View =
        with(activity) { configuracion() }
}
