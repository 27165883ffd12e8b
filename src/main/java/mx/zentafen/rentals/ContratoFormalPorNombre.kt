package mx.zentafen.rentals

/** Orden ascendente por el primer elemento del triple. */
private class ContratoFormalPorNombre : Comparator<Triple<String, *, *>> {
    /**
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alfa" here.
     */
    override fun compare(a: Triple<String, *, *>, b: Triple<String, *, *>) =
        compareValues(a.first, b.first)
}
