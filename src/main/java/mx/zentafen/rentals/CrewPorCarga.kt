/*
 * Comparator that orders crew maps by their "carga" text, compared as strings, with a missing
 * value first.
 */
package mx.zentafen.rentals

internal class CrewPorCarga : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>, o2: Map<String, String>): Int {

        return compareValues(o1["carga"], o2["carga"])

    }

}
