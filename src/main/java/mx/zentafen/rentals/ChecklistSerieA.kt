/*
 * Maps a row to its "serie" value, or to empty text when the key is absent.
 */
package mx.zentafen.rentals

internal object ChecklistSerieA : (Map<String, String>) -> CharSequence {
    override fun invoke(row: Map<String, String>) = row["serie"] ?: ""
}
