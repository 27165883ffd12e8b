/*
 * Sorts item maps by their folio string lexically, with null folios ahead of all others.
 */
package mx.zentafen.rentals

internal class ElegirItemPorFolio : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>, o2: Map<String, String>): Int {

        return compareValues(o1["folio"], o2["folio"])

    }

}
