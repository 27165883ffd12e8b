/*
 * Holds default contact and folio settings, in insertion order, and the fixed list of item states.
 */
package mx.zentafen.rentals

object Cfg {
    /**
     * LinkedHashMap keeps these keys in the order written here when iterated.
     */
    val DEFAULT: LinkedHashMap<String, String> = linkedMapOf(
        "arrendador" to "Juan Pérez López",
        "direccion" to "Calle Ejemplo 100 int 1, COLONIA CENTRO, CIUDAD, ESTADO, 00000",
        "telefono" to "5550000000",
        "web" to "ejemplo.example",
        "correo" to "contacto@ejemplo.example",
        "correo_facturacion" to "facturacion@ejemplo.example",
        "ciudad_tel" to "CDX - 555 000 0000",
        "folio_prefijo" to "RNT",
    )

    val ITEM_ESTADOS = listOf("Disponible", "En mantenimiento", "Baja")
}
