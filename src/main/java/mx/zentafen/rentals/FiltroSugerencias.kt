package mx.zentafen.rentals

/** Texto del escáner → sugerencias que contienen el query. */
class FiltroSugerencias(private val sugerencias: List<String>) : (String) -> List<String> {
    /**
     * Case-insensitive match on the trimmed query; a blank query keeps every suggestion.
     */
    override fun invoke(q: String): List<String> = sugerencias.filter { it.contains(q.trim(), true) }
}
