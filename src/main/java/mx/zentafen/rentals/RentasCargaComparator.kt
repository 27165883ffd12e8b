/*
 * Sorts by carga descending (b before a); a missing carga goes last.
 */
package mx.zentafen.rentals

private class RentasCargaComparator : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int = compareValues(b["carga"], a["carga"])
}
