/*
 * Returns the fichaTecnicaItem view for the item's id; invoke throws if the map has no id.
 */
package mx.zentafen.rentals

import android.view.View

class ItemFichaViewFromCard(
    private val activity: MainActivity,
    private val item: Map<String, String>,
) : () -> View {
    override fun invoke(): View =
        with(activity) { fichaTecnicaItem(item["id"]!!) }
}
