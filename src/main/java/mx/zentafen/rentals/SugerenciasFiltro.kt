/*
 * Keeps suggestions that contain the trimmed query, ignoring case; a blank query keeps every
 * suggestion.
 */
package mx.zentafen.rentals

private class SugerenciasFiltro(private val suggestions: List<String>) : (String) -> List<String> {
    override fun invoke(q: String): List<String> = suggestions.filter { it.contains(q.trim(), ignoreCase = true) }
}
