/*
 * Holds shared constants and stateless helpers for the rentals code. The constants cover table
 * names, the ordered rental states and exit states, alternate state names, payment kinds and
 * methods, and the style suffix for each state. The helpers format money, UTC and local
 * timestamps, random ids and dates.
 */
package mx.zentafen.rentals

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object C {
    val TABLAS = listOf("categorias","items","unidades","crew","paquetes","clientes","rentas","versiones","mantenimiento","movimientos","pagos","gastos","facturas","folios","escaneos")
    val ESTADOS = listOf("Cotización enviada","Aceptada","Anticipo","Equipo recogido","En set","Devolución","Liquidada","Facturada")
    const val SIN_RESPUESTA = "Sin respuesta"
    const val RECHAZADA = "Rechazada"
    const val CANCELADA = "Cancelada"
    val SALIDAS = listOf(SIN_RESPUESTA, RECHAZADA, CANCELADA)
    /**
     * Maps alternate state names onto entries of ESTADOS.
     */
    val MIGRA = mapOf("Cotización" to "Cotización enviada", "En rodaje" to "En set", "Equipo entregado" to "Devolución", "Liquidado" to "Liquidada", "Factura" to "Facturada")
    val TIPOS_PAGO = listOf("Anticipo","Abono","Liquidación","Reembolso")
    val METODOS_PAGO = listOf("Transferencia","Efectivo","Tarjeta","Cheque","Otro")
    /**
     * Indices 1 to 5 of ESTADOS, from Aceptada through Devolución. Cotización enviada, Liquidada
     * and Facturada are left out.
     */
    val APARTA = ESTADOS.subList(1, 6).toSet()
    val UNIT_ESTADOS = listOf("Disponible","Fuera","En reparación","Baja")
    val HIST_COLS = listOf("id","fecha","usuario","equipo","accion","tabla","ref","detalle")
    val SFX = mapOf(
        "Cotización enviada" to "st_cotizacion", "Aceptada" to "st_aceptada", "Anticipo" to "st_anticipo",
        "Equipo recogido" to "st_recogido", "En set" to "st_rodaje", "Devolución" to "st_entregado",
        "Liquidada" to "st_liquidado", "Facturada" to "st_factura", SIN_RESPUESTA to "st_sin_respuesta",
        RECHAZADA to "st_rechazada", CANCELADA to "st_cancelada"
    )
    const val VIGENCIA = 15L

    /**
     * dinero(1234.5) gives "$1,234.50". A negative value gives "$-1,234.50".
     */
    fun dinero(v: Double) = "$" + String.format(Locale.US, "%,.2f", v)
    /**
     * Milliseconds are followed by the literal "000Z", giving six fractional digits in UTC, such
     * as "…T10:15:30.123000Z".
     */
    fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Null or unparseable input falls back to its first 16 characters with T replaced by a space.
     */
    fun horaLocal(iso: String?): String = runCatching {
        Instant.parse(iso!!.trim())
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrElse { iso.orEmpty().take(16).replace("T", " ") }
    /**
     * Yields 32 hex characters with no dashes.
     */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "")
    /**
     * Only the first 10 characters are parsed as yyyy-MM-dd. Null, blank or invalid input gives
     * null.
     */
    fun fecha(s: String?): LocalDate? = try { s?.takeIf { it.isNotBlank() }?.trim()?.take(10)?.let(LocalDate::parse) } catch (_: Exception) { null }
}
