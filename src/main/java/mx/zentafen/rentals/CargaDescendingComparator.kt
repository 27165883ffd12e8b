package mx.zentafen.rentals

import kotlin.comparisons.compareValues

private class CargaDescendingComparator<T>() : Comparator<T> {
  /**
   * Swapped arguments sort larger "carga" strings first, lexicographically, with nulls last.
   */
  override fun compare(
    a: T,
    b: T,
  ): Int = compareValues((b as Map<*, *>)["carga"] as String?, (a as Map<*, *>)["carga"] as String?)
}
