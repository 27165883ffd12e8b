/*
 * Sorts string maps by "carga" in descending order, compared as text, with missing values last.
 */
package mx.zentafen.rentals

private class CargaDescendingComparator : Comparator<Map<String, String>> {
  override fun compare(
    a: Map<String, String>,
    b: Map<String, String>,
  ): Int = compareValues(b["carga"], a["carga"])
}
