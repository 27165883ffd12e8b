package mx.zentafen.rentals

internal object VerRentasCardSerie : (Map<String, String>) -> CharSequence {
    /**
     * A unit without serie yields empty text, never null.
     */
    override fun invoke(it: Map<String, String>): CharSequence = it["serie"] ?: ""
}
