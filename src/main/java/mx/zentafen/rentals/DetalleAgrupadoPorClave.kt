/*
 * Compares map entries by string key, ascending.
 */
package mx.zentafen.rentals

/** Orden ascendente por clave. */
private class DetalleAgrupadoPorClave : Comparator<Map.Entry<String, Any?>> {
    /**
     * Uppercase keys come first: "Z" precedes "a".
     */
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>) =
        compareValues(a.key, b.key)
}
