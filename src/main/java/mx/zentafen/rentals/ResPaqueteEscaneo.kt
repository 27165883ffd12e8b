/*
 * Carries the result of one package scan: success flag, status, identifiers, updated quantity,
 * totals and a message.
 */
package mx.zentafen.rentals

data class ResPaqueteEscaneo(val ok: Boolean, val estado: String, val paqId: String,
  val itemId: String, val folio: String, val nombreItem: String,
  val nuevaCantidad: Int, val totalArticulos: Int, val totalUnidades: Int,
  val precioDiaPaquete: Int, val msg: String)
