/*
 * Clears busca first so the item picker for this id opens with an empty query.
 */
package mx.zentafen.rentals

internal class ElegirItemAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.busca = ""; activity.push { activity.elegirItem(id) } }
}
