package mx.zentafen.rentals

/** Orden por la columna orden; sin valor numérico cuenta como 99. */
internal class InventarioPorOrden : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int {
        // Missing or non-numeric orden counts as 99, placing it after "2" but before "150".
        val oa = a["orden"]?.toIntOrNull() ?: 99
        val ob = b["orden"]?.toIntOrNull() ?: 99
        return oa.compareTo(ob)
    }
}
