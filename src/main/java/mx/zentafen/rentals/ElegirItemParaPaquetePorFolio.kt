/*
 * Comparator ordering item maps by folio as text: "10" sorts before "9", and a missing folio comes
 * first.
 */
package mx.zentafen.rentals

internal class ElegirItemParaPaquetePorFolio : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>, o2: Map<String, String>): Int {

        return compareValues(o1["folio"], o2["folio"])

    }

}
