/*
 * Orders package maps by their "id" text, so "10" sorts before "9", and a missing id sorts first.
 */
package mx.zentafen.rentals

internal class ListaPaquetesPorId : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int =
        compareValues(a["id"], b["id"])
}
