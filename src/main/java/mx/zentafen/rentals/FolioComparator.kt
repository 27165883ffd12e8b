/*
 * Orders row maps by their folio string; a missing folio sorts before any present one.
 */
package mx.zentafen.rentals

class FolioComparator : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>, o2: Map<String, String>): Int =
        compareValues(o1["folio"], o2["folio"])

}
