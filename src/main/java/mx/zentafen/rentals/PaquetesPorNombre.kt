/*
 * Orders package maps by name, case-sensitively, with a missing name sorting first.
 */
package mx.zentafen.rentals

internal class PaquetesPorNombre : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int =
        compareValues(a["nombre"], b["nombre"])
}
