/*
 * Orders records by fecha string ascending; a missing fecha sorts first.
 */
package mx.zentafen.rentals

internal class RentaFechaComparator : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int = compareValues(a["fecha"], b["fecha"])
}
