/*
 * Sorts maps by their "folio" text.
 */
package mx.zentafen.rentals

/** Orden ascendente por folio. */
private class InventarioPorFolio : Comparator<Map<String, String>> {
    /**
     * Text comparison, so "10" precedes "9"; a missing folio sorts first.
     */
    override fun compare(a: Map<String, String>, b: Map<String, String>) =
        compareValues(a["folio"], b["folio"])
}
