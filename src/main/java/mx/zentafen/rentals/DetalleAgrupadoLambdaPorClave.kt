/*
 * Sorts map entries by key, ascending.
 */
package mx.zentafen.rentals

/** Orden ascendente por clave. */
private class DetalleAgrupadoLambdaPorClave : Comparator<Map.Entry<String, Any?>> {
    /**
     * Case-sensitive: "Z" sorts before "a".
     */
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>) =
        compareValues(a.key, b.key)
}
