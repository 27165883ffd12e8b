/*
 * Sorts maps by their "serie" value.
 */
package mx.zentafen.rentals

/** Orden ascendente por serie. */
private class EtiquetasPorSerie : Comparator<Map<String, String>> {
    /**
     * A missing "serie" is null and sorts first.
     */
    override fun compare(a: Map<String, String>, b: Map<String, String>) =
        compareValues(a["serie"], b["serie"])
}
