/*
 * Builds fichaTecnicaItem from the item's id, and the !! makes invoke throw when id is absent.
 */
package mx.zentafen.rentals

import android.view.View

class ItemFichaViewFromList(
    private val activity: MainActivity,
    private val item: Map<String, String>,
) : () -> View {
    override fun invoke(): View =
        with(activity) { fichaTecnicaItem(item["id"]!!) }
}
