/*
 * Keeps the rental data in memory as one map of rows per table, each row a string-to-string map
 * keyed by its id, and persists it together with sync settings to zentafen.json in dir. Local
 * edits go through upsert, which stamps the row, stores a copy in pendientes under "tabla|id",
 * appends a history entry and saves. Rows from the sheet enter through mezclar, where the newer
 * updated_at wins. Reads through all and get hide rows whose borrado is "1". On top of this sit
 * the rental rules: line parsing, date and stock conflicts, stage transitions with checks,
 * payments, cancellation, quote expiry, and a remote reset that zips and verifies a backup before
 * clearing local data.
 */
package mx.zentafen.rentals

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

/** Almacén local de tablas, cambios pendientes de sincronizar e historial; se guarda en zentafen.json. */
class Store(val dir: File) {

    /**
     * Rows per table, keyed by table name and then by row id; every name in C.TABLAS gets an empty
     * map here, so t[n]!! throws for any other name.
     */
    val t: LinkedHashMap<String, LinkedHashMap<String, MutableMap<String, String>>> =
        C.TABLAS.associateWithTo(LinkedHashMap()) { LinkedHashMap<String, MutableMap<String, String>>() }
    /**
     * Copies of locally changed rows waiting to be sent, keyed "tabla|id", so repeated edits of
     * one row keep only the latest copy; mezclar drops an entry when the sheet's row wins.
     */
    val pendientes = LinkedHashMap<String, MutableMap<String, String>>()
    /**
     * History entries not yet sent; historial receives the same entries for local display, and
     * save writes only its last 2000.
     */
    val histPend = ArrayList<MutableMap<String, String>>()
    val historial = ArrayList<MutableMap<String, String>>()
    var sheet = ""
    var usuario = ""
    var equipo = "Android"
    var email = ""
    var ultimaSync = ""
    var sonidos = true
    var epoca = ""
    var catalogoVersion = ""
    var cloudUpdatedAt = 0L

    /** Se invoca tras cada upsert. */
    @Volatile var alCambiar: (() -> Unit)? = null

    /**
     * Loading runs before migrar, so states read from disk are rewritten at construction; the
     * rewrite reaches the file only on the next save.
     */
    init { load(); migrar() }

    /** Convierte estados heredados al vocabulario actual. */
    fun migrar() {
        // Rows whose estado has no entry in C.MIGRA are left unchanged.
        for (r in t["rentas"]!!.values) {
            val nuevo = C.MIGRA[r["estado"]] ?: continue
            r["estado"] = nuevo
        }
    }

    private val file get() = File(dir, "zentafen.json")

    /**
     * With no file the defaults above stay; keys absent from the file fall back to empty strings,
     * "Android", true or 0.
     */
    fun load() {
        if (!file.exists()) return
        val o = JSONObject(file.readText())
        sheet = o.optString("sheet")
        usuario = o.optString("usuario")
        email = o.optString("email")
        equipo = o.optString("equipo", "Android")
        ultimaSync = o.optString("ultimaSync")
        sonidos = o.optBoolean("sonidos", true)
        epoca = o.optString("epoca")
        catalogoVersion = o.optString("catalogo_version")
        cloudUpdatedAt = o.optLong("cloud_updated_at", 0L)
        // Only table names in C.TABLAS are read, so other tables in the file are ignored; rows
        // without an id are skipped, and a repeated id keeps the last row.
        val tablas = o.optJSONObject("tablas") ?: JSONObject()
        for (tabla in C.TABLAS) {
            val arr = tablas.optJSONArray(tabla) ?: continue
            for (i in 0 until arr.length()) {
                val row = toRow(arr.getJSONObject(i))
                t[tabla]!![row["id"] ?: continue] = row
            }
        }
        (o.optJSONObject("pendientes"))?.let { p ->
            for (k in p.keys()) pendientes[k] = toRow(p.getJSONObject(k))
        }
        o.optJSONArray("histPend")?.let { a ->
            for (i in 0 until a.length()) histPend.add(toRow(a.getJSONObject(i)))
        }
        o.optJSONArray("historial")?.let { a ->
            for (i in 0 until a.length()) historial.add(toRow(a.getJSONObject(i)))
        }
    }

    /**
     * Synchronized so a save does not interleave with upsert0, mezclar or log on another thread;
     * rows marked borrado are written too.
     */
    @Synchronized
    fun save() {
        val tablas = JSONObject()
        for ((nombre, rows) in t) tablas.put(nombre, JSONArray(rows.values.map { JSONObject(it) }))
        val pend = JSONObject()
        for ((k, v) in pendientes) pend.put(k, JSONObject(v))
        val o = JSONObject()
            .put("sheet", sheet).put("usuario", usuario).put("email", email).put("equipo", equipo)
            .put("ultimaSync", ultimaSync).put("sonidos", sonidos).put("epoca", epoca)
            .put("catalogo_version", catalogoVersion).put("cloud_updated_at", cloudUpdatedAt)
            .put("tablas", tablas).put("pendientes", pend)
        o.put("histPend", JSONArray(histPend.map { JSONObject(it) }))
        // Only the latest 2000 history entries reach the disk, while histPend is written whole.
        o.put("historial", JSONArray(historial.takeLast(2000).map { JSONObject(it) }))
        val tmp = File(dir, "zentafen.json.tmp")
        tmp.writeText(o.toString())
        // The full JSON is written to a temporary file first and then renamed over zentafen.json, so
        // a write cut off partway never lands in zentafen.json itself.
        tmp.renameTo(file)
    }

    /** Reinicio ordenado desde otro equipo: respalda los datos en un zip, verifica el respaldo y vacía la copia local. */
    @Synchronized
    @Throws(IOException::class)
    fun reinicioRemoto(nueva: String): File {
        // Saving first makes the backup hold the current in-memory state.
        save()
        val carpeta = File(dir, "Respaldos").apply { mkdirs() }
        val nombre = "reinicio_remoto_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.zip"
        val respaldo = File(carpeta, nombre)
        // Backup set: the data file, cfg.json if present, and every entry of fotos_productos and
        // fotos; a missing folder contributes nothing.
        val archivos = listOf(file, File(dir, "cfg.json")).filter { it.exists() }
        val fotos = (File(dir, "fotos_productos").listFiles()?.toList() ?: emptyList()) +
            (File(dir, "fotos").listFiles()?.toList() ?: emptyList())
        val todos = archivos + fotos
        ZipOutputStream(FileOutputStream(respaldo)).use { z ->
            todos.filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(dir).path.replace(File.separatorChar, '/')
                z.putNextEntry(ZipEntry(rel)); FileInputStream(f).use { it.copyTo(z) }; z.closeEntry()
            }
        }
        // The zip is reopened and each file must appear with the same uncompressed size; otherwise
        // error or check throws IllegalStateException and the reset stops before anything is
        // cleared.
        ZipFile(respaldo).use { zip ->
            todos.filter { it.isFile }.forEach { f ->
                val entry = zip.getEntry(f.relativeTo(dir).path.replace(File.separatorChar, '/'))
                    ?: error("Respaldo incompleto")
                check(entry.size == f.length()) { "Respaldo incompleto" }
            }
        }
        // Clearing happens only after verification; product photos are deleted, but files in fotos
        // and cfg.json are kept.
        C.TABLAS.forEach { t[it]!!.clear() }
        pendientes.clear(); histPend.clear(); historial.clear(); ultimaSync = ""
        File(dir, "fotos_productos").listFiles()?.forEach { it.delete() }
        // The new epoca is set and the reset logged before the final save, so the emptied store
        // keeps one history entry naming the backup.
        epoca = nueva
        log("reinicio desde otro equipo", "", "", "respaldo ${respaldo.name}")
        save()
        return respaldo
    }

    private fun toRow(o: JSONObject): MutableMap<String, String> =
        LinkedHashMap<String, String>().also { m -> for (k in o.keys()) m[k] = o.optString(k) }

    /**
     * Rows with borrado "1" are filtered out; the returned maps are the stored rows themselves, so
     * editing them changes the store without adding them to pendientes.
     */
    @Synchronized fun all(n: String): List<MutableMap<String, String>> =
        t[n]!!.values.filter { it["borrado"] != "1" }
    /**
     * A null id is looked up as "", and a deleted row reads as absent.
     */
    @Synchronized fun get(n: String, id: String?): MutableMap<String, String>? =
        t[n]!![id ?: ""]?.takeIf { it["borrado"] != "1" }

    /**
     * The lock is held only inside upsert0, so alCambiar runs after the row has been stored and
     * saved, outside the store lock.
     */
    fun upsert(n: String, cambios: Map<String, String>, accion: String = "edición", detalle: String = ""): MutableMap<String, String> {
        val res = upsert0(n, cambios, accion, detalle)
        alCambiar?.invoke()
        return res
    }

    @Synchronized
    private fun upsert0(n: String, cambios: Map<String, String>, accion: String, detalle: String): MutableMap<String, String> {
        // Without an id a new row is created with C.newId() and an empty borrado; an existing row
        // is merged field by field, so keys missing from cambios keep their values.
        val id = cambios["id"] ?: C.newId()
        val row = t[n]!![id] ?: LinkedHashMap<String, String>().apply { this["id"] = id; this["borrado"] = "" }
        row.putAll(cambios); row["id"] = id
        // These stamps are applied after the caller's values and override them; mezclar later
        // compares updated_at as text.
        row["updated_at"] = C.nowIso(); row["updated_by"] = usuario
        t[n]!![id] = row
        // The pending entry is a separate copy, so later in-memory edits to row do not change what
        // waits to be sent until the next upsert.
        pendientes["$n|$id"] = LinkedHashMap(row)
        log(accion, n, id, detalle)
        save()
        return row
    }

    @Synchronized
    fun log(accion: String, tabla: String, ref: String, detalle: String) {
        // Each entry gets its own id and timestamp, and the same map object goes into both lists.
        val e = linkedMapOf("id" to C.newId(), "fecha" to C.nowIso(), "usuario" to usuario,
            "equipo" to equipo, "accion" to accion, "tabla" to tabla, "ref" to ref, "detalle" to detalle)
        histPend.add(e); historial.add(e)
    }

    // ===== Líneas y disponibilidad =====

    fun lineas(r: Map<String, String>): List<Linea> = try {
        // The lineas field holds a JSON array of objects with tipo, ref and qty, and blank means
        // no lines; qty is read as text, then as a double cut to Int, so "2.7" gives 2 and a
        // non-number gives 1; malformed JSON yields an empty list.
        val a = JSONArray((r["lineas"]?.takeIf { it.isNotBlank() } ?: "[]"))
        (0 until a.length()).map { i -> val o = a.getJSONObject(i)
            Linea(o.optString("tipo", "item"), o.optString("ref"), o.optString("qty", "1").toDoubleOrNull()?.toInt() ?: 1) }
    } catch (e: Exception) { emptyList() }

    /**
     * Counts live units of the item except those in "Baja"; units under repair still count here
     * and are subtracted later in choques.
     */
    fun cantidad(itemId: String): Int =
        all("unidades").count { it["item_id"] == itemId && it["estado"] != "Baja" }

    /**
     * Case-insensitive match of serie against the trimmed input.
     */
    fun unidadPorSerie(s: String): MutableMap<String, String>? =
        all("unidades").find { it["serie"].equals(s.trim(), true) }

    /**
     * Missing or deleted references show as "Crew ?" or "Equipo ?".
     */
    fun nombreLinea(l: Linea): String = if (l.tipo == "crew") {
        get("crew", l.ref)?.let { "Crew: ${it["nombre"]} (${it["rol"]})" } ?: "Crew ?"
    } else {
        get("items", l.ref)?.let { "${it["folio"]}  ${it["nombre"]}" } ?: "Equipo ?"
    }

    /**
     * Inclusive overlap: ranges 1–5 and 5–9 share day 5 and collide, while 1–5 and 6–9 do not.
     */
    private fun choca(a1: LocalDate, a2: LocalDate, b1: LocalDate, b2: LocalDate) = !a1.isAfter(b2) && !b1.isAfter(a2)

    /** Conflictos de fechas, de crew y de disponibilidad de equipo frente a las otras rentas que apartan. */
    fun choques(r: Map<String, String>): List<Choque> {
        val desde = C.fecha(r["carga"])
        val hasta = C.fecha(r["devolucion"])
        // Without both dates nothing is checked; a return before the load date gives a single
        // "fechas" conflict and skips the rest.
        if (desde == null || hasta == null) return emptyList()
        if (hasta.isBefore(desde)) return listOf(Choque("fechas", "", "La devolución es antes de la carga."))
        // Other rentals are those with a different id, estado in C.APARTA and both dates
        // overlapping this range, each kept with its parsed dates.
        val otras = all("rentas").filter { it["id"] != r["id"] && it["estado"] in C.APARTA }
            .mapNotNull { o ->
                val d = C.fecha(o["carga"]); val h = C.fecha(o["devolucion"])
                if (d != null && h != null && choca(desde, hasta, d, h)) Triple(o, d, h) else null
            }
        val res = mutableListOf<Choque>()
        for (l in lineas(r)) {
            // A crew line gives one conflict per overlapping rental that lists the same crew ref.
            if (l.tipo == "crew") {
                val nombre = get("crew", l.ref)?.get("nombre") ?: "?"
                for (o in otras) if (lineas(o.first).any { it.tipo == "crew" && it.ref == l.ref })
                    res.add(Choque("crew", l.ref, "$nombre ya está en ${o.first["folio"]} (${o.first["proyecto"]})"))
                continue
            }
            // Lines whose item is missing or deleted are skipped; an item in "Baja" gets one
            // conflict and no stock check.
            val item = get("items", l.ref) ?: continue
            if (item["estado"] == "Baja") { res.add(Choque("item", l.ref, "${item["folio"]} está dado de baja")); continue }
            val total = cantidad(l.ref)
            var peor: Pair<LocalDate, Int>? = null
            var d: LocalDate = desde
            // Stock is checked for each day from carga to devolucion inclusive. On each day the
            // units out are this item's quantities in overlapping rentals, and the units held back
            // are the maintenance records covering the day plus units "En reparación", or every
            // unit if the item itself is "En reparación", capped at total. Example: total 5, 2
            // rented and 1 in maintenance give disp 2, so asking for 3 flags that day.
            while (!d.isAfter(hasta)) {
                val enRentaReal = otras.filter { choca(d, d, it.second, it.third) }
                    .sumOf { o -> lineas(o.first).filter { x -> x.tipo != "crew" && x.ref == l.ref }.sumOf { it.qty } }
                val enMant = all("mantenimiento").count { m ->
                    m["item_id"] == l.ref && C.fecha(m["desde"])?.let { ini ->
                        choca(d, d, ini, C.fecha(m["hasta"]) ?: ini) } == true }
                val enRep = all("unidades").count { u -> u["item_id"] == l.ref && u["estado"] == "En reparación" }
                val apartadas = if (item["estado"] == "En reparación") total else enMant + enRep
                val disp = total - enRentaReal - minOf(apartadas, total)
                // Only the day with the lowest availability is kept; on ties the first such day
                // wins.
                if (l.qty > disp && (peor == null || disp < peor.second)) peor = Pair(d, disp)
                d = d.plusDays(1)
            }
            peor?.let { (dia, disp) ->
                res.add(Choque("item", l.ref, "${item["folio"]} ${item["nombre"]}: se solicitan ${l.qty}, disponibles ${maxOf(disp, 0)} el $dia"))
            }
        }
        return res
    }

    // ===== Etapas =====

    fun transiciones(r: Map<String, String>): List<Pair<String, String>> {
        // Within C.ESTADOS a rental may move one step forward or one back. From the first state it
        // may also leave as "Rechazada" or "Sin respuesta", and from a later state in C.APARTA as
        // "Cancelada". Outside C.ESTADOS only "Sin respuesta" and "Rechazada" can reactivate to
        // the first state, and any other state gets no options.
        val st = r["estado"] ?: ""
        val res = mutableListOf<Pair<String, String>>()
        val i = C.ESTADOS.indexOf(st)
        if (i >= 0) {
            if (i + 1 < C.ESTADOS.size) res.add(C.ESTADOS[i + 1] to "avance")
            if (i > 0) res.add(C.ESTADOS[i - 1] to "retroceso")
            if (i == 0) { res.add("Rechazada" to "salida"); res.add("Sin respuesta" to "salida") }
            else if (st in C.APARTA) res.add("Cancelada" to "salida")
        } else if (st == "Sin respuesta" || st == "Rechazada") {
            res.add(C.ESTADOS[0] to "reactivar")
        }
        return res
    }

    /**
     * The single forward step, or null at the last state or outside C.ESTADOS.
     */
    fun siguiente(r: Map<String, String>): String? = transiciones(r).firstOrNull { it.second == "avance" }?.first

    fun pagos(rid: String): List<MutableMap<String, String>> =
        all("pagos").filter { it["renta_id"] == rid }.sortedBy { it["fecha"] }
    /**
     * Sums monto over every payment except retentions; refunds are stored negative and so reduce
     * the sum, and a non-numeric amount counts as 0.
     */
    fun pagado(rid: String): Double =
        pagos(rid).filter { it["tipo"] != "Retención por cancelación" }.sumOf { it["monto"]?.toDoubleOrNull() ?: 0.0 }
    fun total(r: Map<String, String>): Double = r["total"]?.toDoubleOrNull() ?: 0.0
    /**
     * Only states after the first in C.ESTADOS carry a balance; it is rounded to cents and never
     * negative, e.g. total 1000 with 1200 paid gives 0.
     */
    fun saldo(r: Map<String, String>): Double =
        if (r["estado"] in C.ESTADOS.drop(1)) maxOf(0.0, Math.round((total(r) - pagado(r["id"]!!)) * 100) / 100.0) else 0.0
    /**
     * Truncated percentage clamped to 0..100, and 0 when the total is 0 or less; 250 paid of 1000
     * gives 25.
     */
    fun pctPagado(r: Map<String, String>): Int =
        if (total(r) <= 0) 0 else (pagado(r["id"]!!) * 100 / total(r)).toInt().coerceIn(0, 100)

    /** Vigencia de la cotización: 15 días desde el envío o, si no se envió, desde la creación. */
    fun venceCotizacion(r: Map<String, String>): LocalDate? =
        C.fecha((r["enviada"]?.takeIf { it.isNotBlank() }) ?: r["creado"])?.plusDays(C.VIGENCIA)

    /**
     * True for states at positions 1 to 5 of C.ESTADOS with a balance once more than 7 days have
     * passed since devolucion: a return on the 1st becomes overdue on the 9th.
     */
    fun vencida(r: Map<String, String>, hoy: LocalDate = LocalDate.now()): Boolean =
        r["estado"] in C.ESTADOS.subList(1, 6) && saldo(r) > 0 &&
            C.fecha(r["devolucion"])?.plusDays(7)?.isBefore(hoy) == true

    /**
     * Suggested next step per estado; for "Aceptada" the deposit shown is half the total, and
     * unknown states give an empty string.
     */
    fun siguienteAccion(r: Map<String, String>, hoy: LocalDate = LocalDate.now()): String = when (r["estado"]) {
        "Cotización enviada" -> "Dar seguimiento" + (venceCotizacion(r)?.let { " (vence $it)" } ?: "")
        "Aceptada" -> "Registrar anticipo ${C.dinero(total(r) / 2)}"
        "Anticipo" -> "Entregar equipo el ${r["carga"]}"
        "Equipo recogido" -> "Confirmar que está en set"
        "En set" -> "Recibir devolución el ${r["devolucion"]}"
        "Devolución" -> if (vencida(r, hoy)) "PAGO VENCIDO: cobrar ${C.dinero(saldo(r))}" else "Cobrar saldo ${C.dinero(saldo(r))}"
        "Liquidada" -> "Facturar (opcional)"
        "Sin respuesta" -> "Reactivar si el cliente responde"
        else -> ""
    }

    // ===== Cambio de etapa con validaciones =====

    fun cambiarEstado(rid: String, estado: String, motivo: String = ""): MutableMap<String, String> {
        // Only targets offered by transiciones are accepted; the kind of move decides which checks
        // run and which history action is recorded.
        val r = get("rentas", rid) ?: throw IllegalArgumentException("Renta no encontrada")
        val actual = r["estado"] ?: ""
        val opcion = transiciones(r).find { it.first == estado }?.second
            ?: throw IllegalArgumentException("No se puede pasar de $actual a $estado.")
        // Availability is checked only when entering a reserving state from a non-reserving one,
        // and up to four conflicts are quoted in the error.
        if (estado in C.APARTA && actual !in C.APARTA) {
            val ch = choques(r)
            if (ch.isNotEmpty()) throw IllegalArgumentException("No se puede apartar el equipo: " + ch.take(4).joinToString("; ") { it.texto })
        }
        // Advancing into Anticipo needs a positive paid amount and advancing into Liquidada needs
        // a zero balance; moving back into either state skips these checks.
        if (estado == "Anticipo" && opcion == "avance" && pagado(rid) <= 0) throw IllegalArgumentException("Registre primero el anticipo.")
        if (estado == "Equipo recogido" && r["recolector"].isNullOrBlank()) throw IllegalArgumentException("Falta el responsable de recolección.")
        if (estado == "Liquidada" && opcion == "avance" && saldo(r) > 0) throw IllegalArgumentException("Aún hay saldo pendiente de ${C.dinero(saldo(r))}.")
        if (estado == "Cancelada" && motivo.isBlank()) throw IllegalArgumentException("Indique el motivo de la cancelación.")
        val cambios = linkedMapOf("id" to rid, "estado" to estado)
        // Exits in C.SALIDAS record the previous state and the reason; reactivation restarts the
        // quote validity by setting enviada to today and clears the reason.
        if (estado in C.SALIDAS) { cambios["estado_previo"] = actual; cambios["motivo_salida"] = motivo }
        if (opcion == "reactivar") { cambios["enviada"] = LocalDate.now().toString(); cambios["motivo_salida"] = "" }
        // Every kind that transiciones returns has a label here, so the !! holds.
        val acc = mapOf("avance" to "avance de etapa", "retroceso" to "retroceso de etapa",
            "salida" to "salida del embudo", "reactivar" to "seguimiento / reactivada")[opcion]!!
        return upsert("rentas", cambios, acc, actual + " -> " + estado + (if (motivo.isNotBlank()) " ($motivo)" else ""))
    }

    // ===== Pagos =====

    fun registrarPago(rid: String, monto: Double, tipo: String, metodo: String, notas: String = ""): MutableMap<String, String> {
        // Refunds are capped at the amount paid, with a 0.001 tolerance, and stored negative;
        // amounts are written with two decimals and a '.' whatever the device locale, so a refund
        // of 150 stores "-150.00".
        if (monto <= 0) throw IllegalArgumentException("El monto debe ser mayor a cero.")
        val fMon = if (tipo == "Reembolso") {
            if (monto > pagado(rid) + 0.001) throw IllegalArgumentException("El reembolso no puede ser mayor a lo pagado.")
            -monto
        } else monto
        return upsert("pagos", mapOf("renta_id" to rid, "fecha" to LocalDate.now().toString(),
            "monto" to "%.2f".format(Locale.US, fMon), "tipo" to tipo, "metodo" to metodo,
            "usuario" to usuario, "notas" to notas), "pago", "$tipo ${C.dinero(fMon)} $metodo")
    }

    /** Cancela la renta: reembolsa lo indicado y registra el resto de lo pagado como retención. */
    fun cancelar(rid: String, motivo: String, reembolso: Double, metodo: String) {
        // The refund limit is checked before the state change, which runs its own validation, so
        // payments are recorded only once the rental is cancelled. Example: with 1000 paid, a 600
        // refund records -600 plus a 400 retention, leaving pagado at 400 because retentions are
        // excluded.
        if (motivo.isBlank()) throw IllegalArgumentException("Indique el motivo de la cancelación.")
        val pagado = pagado(rid)
        if (reembolso > pagado + 0.001) throw IllegalArgumentException("El reembolso no puede ser mayor a lo pagado.")
        cambiarEstado(rid, "Cancelada", motivo)
        if (reembolso > 0) registrarPago(rid, reembolso, "Reembolso", metodo, "Cancelación: $motivo")
        val retenido = pagado - reembolso
        if (retenido > 0.001) upsert("pagos", mapOf("renta_id" to rid, "fecha" to LocalDate.now().toString(),
            "monto" to "%.2f".format(Locale.US, retenido), "tipo" to "Retención por cancelación",
            "metodo" to "", "usuario" to usuario, "notas" to motivo), "pago", "retenido")
    }

    /** Cotizaciones con vigencia vencida (15 días) pasan a "Sin respuesta" sin perder
     *  acción: reactivar permanece disponible. Devuelve cuántas se movieron. */
    fun expirarCotizaciones(hoy: LocalDate = LocalDate.now()): Int {
        // Only quotes in the first state whose validity date is strictly before hoy move; each
        // move is its own upsert with its own save.
        val vencidas = all("rentas").filter { it["estado"] == C.ESTADOS[0] && venceCotizacion(it)?.isBefore(hoy) == true }
        for (r in vencidas) upsert("rentas", mapOf("id" to r["id"]!!, "estado" to "Sin respuesta",
            "estado_previo" to C.ESTADOS[0], "motivo_salida" to "Vigencia de 15 días vencida"),
            "sin respuesta (automático)", r["folio"].toString())
        return vencidas.size
    }

    // ===== Rentas activas =====

    fun rentasActivas(): List<MutableMap<String, String>> =
        all("rentas").filter { it["estado"] != "Cancelada" && it["estado"] !in C.SALIDAS && it["estado"] != "Facturada" }
            .sortedBy { it["carga"] }

    /**
     * Returns the first reserving rental that lists the item in any line type and whose return
     * date is today or later; rentals without a parseable devolucion are skipped.
     */
    fun rentaActivaDeItem(itemId: String): MutableMap<String, String>? =
        all("rentas").firstOrNull { r ->
            r["estado"] in C.APARTA && lineas(r).any { it.ref == itemId } &&
                (C.fecha(r["devolucion"])?.isBefore(LocalDate.now()) == false)
        }

    // ===== Mezcla LWW al recibir =====

    @Synchronized
    fun mezclar(n: String, remotas: List<Map<String, String>>): Int {
        // Last write wins by comparing updated_at as plain strings, so ties and older remote rows
        // keep the local copy; remote rows without an id are ignored.
        var cuantas = 0
        for (rem in remotas) {
            val id = rem["id"] ?: continue
            val loc = t[n]!![id]
            if (loc != null && (rem["updated_at"] ?: "") <= (loc["updated_at"] ?: "")) continue
            // A newer remote row overrides an unsent local edit: the conflict is logged and the
            // pending copy is dropped so it is not sent later.
            if (pendientes.containsKey("$n|$id")) {
                log("conflicto (gana la hoja)", n, id, "teléfono ${loc?.get("updated_at")} vs hoja ${rem["updated_at"]} ${rem["updated_by"]}")
                pendientes.remove("$n|$id")
            }
            // The remote map is copied into a new map before storing, and the count returned is
            // the number of rows taken.
            t[n]!![id] = LinkedHashMap(rem); cuantas++
        }
        // Merged rentals may carry old states, so migrar runs before the save.
        migrar(); save(); return cuantas
    }
}
