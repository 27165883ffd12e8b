package mx.zentafen.rentals

import java.math.BigDecimal

/** Importes de una renta, en el orden en que Store.totales los calcula; dias es entero. */
data class Totales(
    val costoDia: BigDecimal,
    val dias: Int,
    val total: BigDecimal,
    val descuento: BigDecimal,
    val subtotal: BigDecimal,
    val iva: BigDecimal,
    val isr: BigDecimal,
    val ivaret: BigDecimal,
    val final: BigDecimal,
)

/** Tramo de texto de un párrafo; un estilo nulo toma el del párrafo. */
data class Tr(val t: String, val font: String? = null, val size: Float? = null, val color: Float? = null)
