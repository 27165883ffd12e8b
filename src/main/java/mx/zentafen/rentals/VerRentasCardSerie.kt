/*
 * Returns a unit's serie as display text, or empty when absent.
 */
package mx.zentafen.rentals

internal object VerRentasCardSerie : (Map<String, String>) -> CharSequence {
    override fun invoke(unidad: Map<String, String>): CharSequence = unidad["serie"] ?: ""
}
