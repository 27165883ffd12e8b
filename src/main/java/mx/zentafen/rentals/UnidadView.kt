/*
 * Returns the unidad view for the unit's id with null as the second argument; the map must contain
 * an id.
 */
package mx.zentafen.rentals

import android.view.View

class UnidadView(
    private val activity: MainActivity,
    private val unit: Map<String, String>,
) : () -> View {
    override fun invoke(): View =
        with(activity) { unidad(unit["id"]!!, null) }
}
