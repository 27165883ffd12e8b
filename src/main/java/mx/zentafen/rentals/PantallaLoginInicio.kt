/*
 * Supplies the activity's start view each time the screen is built.
 */
package mx.zentafen.rentals

import android.view.View

internal class PantallaLoginInicio(
    private val activity: MainActivity
) : () -> View {
    override fun invoke(): View = activity.inicio()
}
