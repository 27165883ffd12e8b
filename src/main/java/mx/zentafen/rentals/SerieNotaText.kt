/*
 * Formats a row as "serie: nota"; a missing key prints as null.
 */
package mx.zentafen.rentals

internal object SerieNotaText : (Map<String, String>) -> CharSequence {
  override operator fun invoke(row: Map<String, String>): CharSequence = "${row["serie"]}: ${row["nota"]}"
}
