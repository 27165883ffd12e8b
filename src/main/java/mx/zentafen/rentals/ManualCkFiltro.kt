/*
 * Keeps the pending entries that contain the trimmed query, ignoring case; a blank query keeps
 * them all.
 */
package mx.zentafen.rentals

internal class ManualCkFiltro(
    private val pend: List<String>
) : (String) -> List<String> {
    override fun invoke(q: String): List<String> {
        val t = q.trim()
        return pend.filter { it.contains(t, true) }
    }
}
