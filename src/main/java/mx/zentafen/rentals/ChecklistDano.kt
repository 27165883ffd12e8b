/*
 * Callback that opens danoDialogo for the entry's id and throws if "id" is missing.
 */
package mx.zentafen.rentals

internal class ChecklistDano(private val activity: MainActivity, private val entry: Map<String, String>) : () -> Unit {
    override fun invoke() = activity.danoDialogo(entry["id"]!!)
}
