package mx.zentafen.rentals

/** Ordena las fichas por su número. */
class FichaNumComparator : Comparator<Map<String, String>> {
    /**
     * Numeric order, so "10" sorts after "9"; a missing or non-numeric "num" counts as 0.
     */
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int =
        (a["num"]?.toIntOrNull() ?: 0).compareTo(b["num"]?.toIntOrNull() ?: 0)
}
