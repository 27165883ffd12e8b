package mx.zentafen.rentals

/** Ordena las entradas según la posición que cada clave tiene en el mapa orden. */
private class DetalleAgrupadoPorOrden(
    private val orden: HashMap<String, Int>,
) : Comparator<Map.Entry<String, Any?>> {
    /**
     * Keys absent from orden give null, which compareValues places before every listed key.
     */
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>) =
        compareValues(orden[a.key], orden[b.key])
}
