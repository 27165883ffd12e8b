/*
 * When invoked, returns the view built by the activity's categorias.
 */
package mx.zentafen.rentals

import android.view.View

class InventarioCategoriasView(
    private val activity: MainActivity,
) : () -> View {
    override fun invoke(): View =
        with(activity) { categorias() }
}
