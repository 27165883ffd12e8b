/*
 * Returns a row's "serie" value, or an empty string when it is absent.
 */
package mx.zentafen.rentals

private object SerieTextSecond : (Map<String, String>) -> CharSequence {
  override operator fun invoke(row: Map<String, String>): CharSequence = row["serie"] ?: ""
}
