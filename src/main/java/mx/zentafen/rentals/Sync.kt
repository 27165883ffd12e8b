package mx.zentafen.rentals

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Puente entre el celular y la hoja de Google Sheets (la misma de las PCs).
 *
 *   - una sola lectura (_reinicio + todas las pestañas)
 *   - mezcla lo descargado con lo local
 *   - sube lo pendiente: una fila existente se reescribe si lo local es igual o más nuevo
 *     (updated_at, >=); las filas nuevas van al final
 *   - el historial sube con una sola llamada (append)
 */
object Sync {

    data class Res(val ok: Boolean, val bajados: Int, val subidos: Int, val msg: String)

    @Volatile var ultimoError: Exception? = null

    fun run(
        s: Store, g: Google, sid: String,
        /** (paso 0-4, total 4, etiqueta) — para la barra de progreso */
        progreso: (Int, Int, String) -> Unit = { _, _, _ -> },
    ): Res {
        try {
            val pestanas = C.TABLAS + "historial" + "_reinicio"
            progreso(0, 4, "Leyendo la hoja")
            g.onWait = { m -> progreso(0, 4, m) }
            val remoto = g.leer(sid, pestanas)

            // ¿la hoja fue reinicializada desde una PC? Se compara con la época del local:
            // cualquier diferencia respalda lo local en disco antes de tocar nada.
            val epocaR = remoto["_reinicio"]?.second?.firstOrNull()?.get("epoca")?.trim().orEmpty()
            // A blank epoch in the sheet never triggers a reset. Any other value different from
            // the local epoch backs up local data first.
            val dejado = if (epocaR.isNotEmpty() && epocaR != s.epoca)
                s.reinicioRemoto(epocaR).name
            else ""

            if (!remoto.containsKey("rentas"))
                error("La hoja aún no tiene las pestañas de ZENTAFEN. Sincronice primero desde la PC.")

            // --- 1. mezclar remoto (solo pestañas conocidas) ---
            progreso(1, 4, "Mezclando")
            var bajados = 0
            for (t in C.TABLAS) {
                val filas = remoto[t]?.second ?: emptyList()
                // _row is the row position in the sheet, not data, so it is dropped before
                // merging.
                bajados += s.mezclar(t, filas.map { LinkedHashMap(it).apply { remove("_row") } })
            }

            // --- 2. subir lo pendiente (una actualización por lote + filas nuevas al final) ---
            progreso(2, 4, "Enviando cambios")
            g.onWait = { m -> progreso(2, 4, m) }
            val reqs = JSONArray()
            val nuevas = mutableMapOf<String, MutableList<List<String>>>()
            // pendientes cuya pestaña no está en la hoja: siguen pendientes
            val sinHoja = mutableMapOf<String, Map<String, String>>()
            // Lo pendiente se copia bajo el candado; lo que cambie después sigue pendiente.
            val (pendientes, histCopia) = synchronized(s) {
                LinkedHashMap(s.pendientes) to ArrayList(s.histPend)
            }
            val colsExt = HashMap<String, MutableList<String>>() // encabezados más las columnas nuevas
            for ((clave, cambios) in pendientes) {
                val tab = clave.substringBefore("|")
                // A pending change whose tab is missing adds no columns. It is kept pending at the
                // check below.
                val base = remoto[tab]?.first ?: continue
                val cols = colsExt.getOrPut(tab) { base.toMutableList() }
                for (c in cambios.keys) {
                    // Columns present only locally are added to the header so their values have a
                    // cell to go into.
                    if (c != "_row" && c !in cols) cols.add(c)
                }
            }
            // Encabezados que crecieron: se reescribe la fila 1 de la pestaña.
            for ((tab, cols) in colsExt) {
                if (cols.size > (remoto[tab]?.first?.size ?: 0)) {
                    reqs.put(JSONObject().put("range", "'$tab'!A1:${Google.colLetter(cols.size)}1")
                        .put("values", JSONArray().put(JSONArray(cols))))
                }
            }
            var subidos = 0
            for ((clave, cambios) in pendientes.toList()) {
                val t = clave.substringBefore("|")
                val rem = remoto[t]?.second
                if (rem == null) {
                    sinHoja[clave] = cambios
                    continue
                }
                val cols = colsExt[t] ?: remoto[t]!!.first
                val lr = rem.find { it["id"] == cambios["id"] }
                if (lr == null) {
                    nuevas.getOrPut(t) { mutableListOf() }.add(cols.map { cambios[it] ?: "" })
                } else {
                    val mia = cambios["updated_at"] ?: ""
                    val nR = lr["updated_at"] ?: ""
                    // updated_at values are compared as strings, so this only orders correctly
                    // when both sides use the same timestamp format. A blank sheet value always
                    // loses to the local one. A local change older than the sheet row is not
                    // written, yet it is still counted and cleared in step 4.
                    if (mia >= nR) {
                        val r = lr["_row"]!!
                        reqs.put(
                            JSONObject().put("range", "'$t'!A$r:${Google.colLetter(cols.size)}$r")
                                .put("values", JSONArray().put(JSONArray(cols.map { cambios[it] ?: "" })))
                        )
                    }
                }
                subidos++
            }
            // Header and existing-row writes go in one batch call. New rows are then appended
            // after the last row.
            g.escribir(sid, reqs)
            for ((t, filas) in nuevas) g.agregar(sid, t, filas)

            // --- 3. historial: append (una sola llamada) ---
            progreso(3, 4, "Historial")
            val h = remoto["historial"]?.second ?: emptyList()
            val idsH = h.map { it["id"] }.toSet()
            // Entries already in the sheet by id are skipped, so a retry after a failure before
            // step 4 does not append them again.
            val porSubir = histCopia.filter { it["id"] !in idsH }
            g.agregar(sid, "historial", porSubir.map { r -> C.HIST_COLS.map { r[it] ?: "" } })
            synchronized(s) {
                val idsL = s.historial.map { x -> x["id"] }.toSet()
                for (r in (remoto["historial"]?.second ?: emptyList()).filter { it["id"] !in idsL }) {
                    s.historial.add(LinkedHashMap(r).apply { remove("_row") })
                }
                // Sorting compares fecha as text.
                if (s.historial.size > 1) s.historial.sortBy { it["fecha"] }
            }

            // --- 3b. fotos de artículos ---
            progreso(3, 4, "Fotos de artículos")
            g.onWait = { m -> progreso(3, 4, m) }
            val hojaF = try { FotosHoja.sincronizar(s, g, sid) }
            catch (e: GError) { FotosHoja.R(0, 0, listOf(Google.mensaje(e))) }
            // The result is discarded and any exception is ignored, so Drive photos never fail the
            // sync.
            try { fotosProductos(s, g) } catch (_: Exception) { Triple(0, 0, 0) }
            val sinFoto = s.all("items").count { !it["foto"].isNullOrBlank() && s.fotoItem(it) == null }
            val fotosF = Triple(hojaF.subidas, hojaF.bajadas,
                if (hojaF.errores.isEmpty() && sinFoto <= 0) 0 else maxOf(hojaF.errores.size, sinFoto))

            // --- 4. marcar sincronizado ---
            synchronized(s) {
                for ((clave, enviada) in pendientes) {
                    if (clave in sinHoja) continue      // su pestaña no está en la hoja: sigue pendiente
                    val encontro = s.pendientes[clave]?.get("updated_at")
                    // The entry is removed only if its updated_at is still the one that was sent.
                    // A newer edit made during the upload stays pending.
                    if (encontro == enviada["updated_at"]) s.pendientes.remove(clave)
                    // si cambió mientras subíamos, el nuevo cambio sigue pendiente: no se toca
                }
                val idsS = histCopia.map { it["id"] }.toSet()
                s.histPend.removeAll { it["id"] in idsS }
                s.ultimaSync = C.nowIso()
                s.save()
            }
            progreso(4, 4, "Listo")
            val aviso = if (dejado.isNotEmpty())
                "La PC reinició los datos (Empezar desde cero o Restaurar respaldo). " +
                "Lo que había en este teléfono quedó respaldado en $dejado. "
            else ""
            val fotoTxt = (fotosF.first + fotosF.second).let {
                if (it > 0) " Fotos: ${fotosF.first} enviadas, ${fotosF.second} recibidas." else ""
            }
            // Las fotos que aún no llegan a este equipo se reintentan en la siguiente sincronización.
            val pend = if (fotosF.third > 0)
                " ${fotosF.third} fotos aún no están en este equipo (el equipo que las tomó debe sincronizar); se reintentará."
            else ""
            return Res(true, bajados, subidos,
                aviso + "Sincronizado: $bajados recibidos, $subidos enviados.$fotoTxt$pend")
        } catch (e: Exception) {
            ultimoError = e
            // This persists whatever was merged before the failure. Pending changes that were not
            // cleared are retried next time.
            s.save()      // persiste lo que pudo subir o bajar antes de fallar
            // Messages from error() (IllegalStateException) are shown as written. Other errors go
            // through Google.mensaje.
            return Res(false, 0, 0, if (e is IllegalStateException) e.message ?: "" else Google.mensaje(e))
        }
    }

    /**
     * Fotos de artículos respaldadas en Drive.
     * Dos partes:
     *   - push: si el artículo tiene foto en este equipo y aún no está en Drive, la sube y
     *           guarda el id (foto_drive).
     *   - pull: si trae foto_drive y no existe en disco, la baja.
     * Devuelve (subidas, bajadas, errores). Un fallo de red no detiene el resto.
     */
    fun fotosProductos(s: Store, g: Google): Triple<Int, Int, Int> {
        var subidas = 0; var bajadas = 0; var errores = 0
        var carpeta: String? = null
        for (art in s.all("items")) {
            if (art["foto"].isNullOrBlank()) continue
            try {
                // Only the file name from foto is used. The file is always looked for in
                // s.carpetaFotos().
                val local = File(s.carpetaFotos(), File(art["foto"]!!).name)
                val sinDrive = art["foto_drive"].isNullOrBlank()
                if (local.exists() && sinDrive) {
                    // The Drive folder is looked up at most once per call, and only if there is
                    // something to upload.
                    if (carpeta == null) carpeta = g.carpeta("ZENTAFEN Fotos productos", null)
                    val fid = g.subir(local, carpeta)
                    if (fid.isNotBlank()) {
                        s.upsert("items", linkedMapOf("id" to art["id"]!!, "foto_drive" to fid), "foto respaldada", art["folio"] ?: "")
                        subidas++
                    }
                } else if (!local.exists() && !art["foto_drive"].isNullOrBlank()) {
                    // The download goes to a .part file first, so a cut transfer never leaves a
                    // partial file at the path that exists() checks.
                    val tmp = File(local.path + ".part")
                    tmp.writeBytes(g.bajar(art["foto_drive"]!!))
                    tmp.renameTo(local)
                    bajadas++
                }
            } catch (e: Exception) { errores++ }
        }
        return Triple(subidas, bajadas, errores)
    }

    // =========================================================================
    // Fotos de artículos a través de la pestaña fotos_datos (base64 en trozos)
    // =========================================================================
    object FotosHoja {
        data class R(val subidas: Int, val bajadas: Int, val errores: List<String>)
        // base64 a trozos de hasta 45000 caracteres por celda de fotos_datos
        private const val TROZO = 45000

        /** Filas de las partes 1..total si todas están presentes; si no, null. */
        fun completo(p: List<Triple<Int, Int, Int>>?): List<Int>? {
            if (p.isNullOrEmpty()) return null
            val total = p[0].third
            val porParte = HashMap<Int, Int>()
            // Only parts whose total matches the first entry count. For a repeated part number,
            // the first row seen wins.
            for ((fila, parte, tot) in p) if (tot == total && !porParte.containsKey(parte)) porParte[parte] = fila
            // For example, total 3 with only parts 1 and 3 present returns null.
            if ((1..total).any { it !in porParte }) return null
            return (1..total).map { porParte[it]!! }
        }

        @Throws(IOException::class, JSONException::class)
        fun sincronizar(s: Store, g: Google, sid: String): R {
            val errores = mutableListOf<String>()
            var subidas = 0; var bajadas = 0
            // Names from adjuntosHoja can repeat names of items, so the download list is
            // deduplicated by name.
            val pares = (s.all("items").filter { !it["foto"].isNullOrBlank() }.map { File(it["foto"]!!).name to File(s.carpetaFotos(), File(it["foto"]!!).name) } + s.adjuntosHoja())
            if (pares.isEmpty()) return R(0, 0, errores)
            g.asegurarPestana(sid, "fotos_datos")
            val ex = g.leerRangos(sid, listOf("'fotos_datos'!A:C"))[0]
            if (ex.isEmpty()) {
                g.escribir(sid, JSONArray().put(JSONObject().put("range", "'fotos_datos'!A1")
                    .put("values", JSONArray().put(JSONArray(Google.FOTOS_HEAD)))))
            }
            // (fila 1-based, parte, tot) por archivo
            val info = HashMap<String, MutableList<Triple<Int, Int, Int>>>()
            ex.drop(1).forEachIndexed { i, r ->
                if (r.size >= 3 && r[0].isNotBlank()) {
                    val p = r[1].toIntOrNull(); val t = r[2].toIntOrNull()
                    // drop(1) skips the header, so the first data row (i = 0) is sheet row 2.
                    if (p != null && t != null) info.getOrPut(r[0]) { mutableListOf() }.add(Triple(i + 2, p, t))
                }
            }
            // SUBIR PRIMERO: partir+codificar, anexando y vaciando por LOTES (acota la RAM)
            var enLote = ArrayList<List<String>>(); var bytesLote = 0
            @Throws(IOException::class, JSONException::class)
            fun vaciar() { if (enLote.isNotEmpty()) g.agregar(sid, "fotos_datos", enLote); enLote = ArrayList(); bytesLote = 0 }
            for ((nombre, ruta) in pares) {
                if (!ruta.exists() || completo(info[nombre]) != null) continue
                try {
                    val b64 = Base64.encodeToString(ruta.readBytes(), Base64.NO_WRAP)
                    // An empty file still gets one empty part with total 1.
                    val trozos = if (b64.isEmpty()) listOf("") else b64.chunked(TROZO)
                    trozos.forEachIndexed { i, t -> enLote.add(listOf(nombre, (i + 1).toString(), trozos.size.toString(), t)) }
                    bytesLote += b64.length; subidas++
                    info[nombre] = (1..trozos.size).map { Triple(0, it, trozos.size) }.toMutableList()
                    // The batch is flushed once it exceeds 3,000,000 base64 characters, so that
                    // many photos never sit in memory at once.
                    if (bytesLote > 3_000_000) vaciar()
                } catch (e: Exception) { errores.add("$nombre: ${e.message}") }
            }
            vaciar()
            // BAJAR faltantes: varios archivos por llamada; se omiten los recién subidos (fila 0)
            val bajar = pares.mapNotNull { (nombre, ruta) ->
                if (!ruta.exists()) completo(info[nombre])?.takeIf { it[0] > 0 }?.let { Triple(ruta, nombre, it) }
                else null
            }.distinctBy { it.second }
            for (grupo in bajar.chunked(15)) {
                val filas = grupo.flatMap { (_, _, partes) -> partes.map { "'fotos_datos'!D$it" } }
                val celdas = g.leerRangos(sid, filas)
                var off = 0
                for ((ruta, nombre, partes) in grupo) {
                    // This relies on leerRangos returning one entry per requested range, in
                    // request order, so the parts of each file are cut out by offset.
                    val rr = celdas.subList(off, off + partes.size); off += partes.size
                    try {
                        val b64 = rr.joinToString("") { it.firstOrNull()?.firstOrNull() ?: "" }
                        val dat = Base64.decode(b64, Base64.DEFAULT)
                        if (dat.isEmpty()) throw IOException("vacía")
                        ruta.parentFile?.mkdirs()
                        val tmp = File(ruta.path + ".part"); tmp.writeBytes(dat)
                        // If the rename fails, the file is copied over the destination and the
                        // temporary file is deleted.
                        if (!tmp.renameTo(ruta)) { tmp.copyTo(ruta, true); tmp.delete() }
                        bajadas++
                    } catch (e: Exception) { errores.add("$nombre: ${e.message}") }
                }
            }
            return R(subidas, bajadas, errores)
        }
    }
}
