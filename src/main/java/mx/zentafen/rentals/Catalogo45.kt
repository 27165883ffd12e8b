/*
 * Loads a seed catalog and product photos from Android assets or from fallback files on disk, and
 * moves catalog and operational data between a JSON sync payload and a Store in both directions.
 * aplicarPayloadEnStore normalizes each incoming row so alternate key names hold the same value,
 * replaces whole tables keyed by id while holding a lock on the Store, and then copies photos.
 * construirPayloadDesdeStore does the reverse export and advances the Store's cloud timestamp so
 * every export is strictly newer than the last import. The Store extensions resolve scanned codes
 * to units or items, build and edit packages whose lines are kept in two parallel JSON shapes,
 * order active rentals, and turn checklist results into alert text.
 */
package mx.zentafen.rentals

import android.content.res.AssetManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catálogo de 45 productos: lectura de assets y aplicación/exportación del payload de sincronización.
 */
object Catalogo45 {
    /**
     * Used as the catalog version whenever an imported payload or the Store has no version, or
     * only a blank one.
     */
    const val VERSION = "0.3.0-v10"
    /** Marca de tiempo por defecto cuando el payload no trae `updated_at` válido. */
    const val SEED_TIMESTAMP = 1793080000000L

    /**
     * Drives copiarFotosProductos only, which looks for a jpg and a png for each of these 45
     * folios, so at most 90 photo files are counted.
     */
    val FOLIOS_ESPERADOS = listOf(
        "CAM-001",
        "CAM-002",
        "CAM-003",
        "CAM-004",
        "CAM-005",
        "CAM-006",
        "CAM-007",
        "OPT-001",
        "OPT-002",
        "ILU-001",
        "ILU-002",
        "ILU-003",
        "ILU-004",
        "ILU-005",
        "ILU-006",
        "ILU-007",
        "ILU-008",
        "ILU-009",
        "ILU-010",
        "TRA-001",
        "TRA-002",
        "TRA-003",
        "TRA-004",
        "TRA-005",
        "TRA-006",
        "TRA-007",
        "TRA-008",
        "TRA-009",
        "TRA-010",
        "TRA-011",
        "TRA-012",
        "TRA-013",
        "TRA-014",
        "TRA-015",
        "TRA-016",
        "TRA-017",
        "TRA-018",
        "TRA-019",
        "ACC-001",
        "ACC-002",
        "ACC-003",
        "ACC-004",
        "ACC-005",
        "ACC-006",
        "ACC-007",
    )

    /**
     * Assets are tried first. Because the catch covers Throwable, a null AssetManager (via the
     * IllegalStateException thrown just below) and a missing asset both lead to the disk fallback.
     * If no fallback file exists, the call throws instead of returning empty text.
     */
    fun leerTextoAsset(assets: AssetManager?, nombre: String): String {
        return try {
            assets?.open(nombre)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: throw IllegalStateException("Sin AssetManager")
        } catch (_: Throwable) {
            // The fallback locations are checked in list order, and the first file that exists is
            // read as UTF-8, so a relative path wins over an absolute one when both exist.
            listOf(
                File("src/main/assets/$nombre"),
                File("app/src/main/assets/$nombre"),
                File("/workspace/zentafen_app/android/app/src/main/assets/$nombre"),
                File("/workspace/zentafen_nuevo_inventario_pdf/$nombre")
            ).firstOrNull { it.exists() }?.readText(Charsets.UTF_8)
                ?: throw IllegalStateException("No se encontró el asset $nombre")
        }
    }

    /**
     * Byte counterpart of leerTextoAsset, with a partly different fallback list. It returns null
     * rather than throwing when nothing is found, so callers must handle null.
     */
    fun leerBytesAsset(assets: AssetManager?, ruta: String): ByteArray? {
        // Any failure while opening the asset becomes null, and the elvis operator then falls
        // through to the disk locations.
        return try { assets?.open(ruta)?.use { it.readBytes() } } catch (_: Throwable) { null }
            ?: listOf(
                File("src/main/assets/$ruta"),
                File("app/src/main/assets/$ruta"),
                File("/workspace/zentafen_app/android/app/src/main/assets/$ruta"),
                File("/workspace/zentafen_app_web/app_carpeta/assets/$ruta")
            ).firstOrNull { it.exists() }?.readBytes()
    }

    /**
     * Throws if the seed file cannot be found or is not a JSON object. sembrarCatalogo45 passes
     * the result straight to aplicarPayloadEnStore.
     */
    fun leerSeedJson(assets: AssetManager? = null): JSONObject = JSONObject(leerTextoAsset(assets, "zentafen_cloud_seed_payload.json"))
    fun leerCatalogo45Json(assets: AssetManager? = null): JSONArray = JSONArray(leerTextoAsset(assets, "catalogo_zentafen_45.json"))

    /**
     * Returns how many folio/extension pairs have a usable file after the call. This counts files
     * that were already present as well as new copies. Existing non-empty files are never
     * overwritten.
     */
    fun copiarFotosProductos(s: Store, assets: AssetManager? = null): Int {
        val dir = s.carpetaFotos()
        var copiadas = 0
        FOLIOS_ESPERADOS.forEach { folio ->
            listOf("jpg", "png").forEach { ext ->
                val dst = File(dir, "$folio.$ext")
                // A zero-length destination counts as missing, so a truncated earlier copy is
                // written again.
                if (!dst.exists() || dst.length() == 0L) {
                    val b = leerBytesAsset(assets, "productos/$folio.$ext")
                    // This returns from the inner forEach lambda only, skipping this extension
                    // without counting it. The other extension and the remaining folios are still
                    // processed.
                    if (b == null || b.isEmpty()) return@forEach
                    dst.writeBytes(b)
                }
                // Reached both after a fresh copy and when a non-empty file was already there.
                copiadas++
            }
        }
        return copiadas
    }

    /**
     * Flattens one JSON level into strings so every table row has the same shape. Nested objects
     * and arrays keep their JSON text, which is how paquete fields such as lineas and items_json
     * reach normalizarPaquete.
     */
    private fun JSONObject.jsonObjToStringMap(): MutableMap<String, String> {
        val out = mutableMapOf<String, String>()
        val claves = keys()
        while (claves.hasNext()) {
            val k = claves.next()
            val v = opt(k)
            // JSON null and absent values both become an empty string, so the later ifBlank
            // defaults treat them alike.
            out[k] = if (v == null || v == JSONObject.NULL) "" else v.toString()
        }
        return out
    }

    /**
     * Makes sure id, codigo, prefijo and nombre are filled even when only one of them was sent.
     */
    private fun normalizarCategoria(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        // codigo falls back to prefijo and then to id, and is always uppercased. For example,
        // {"id":"cam"} gives codigo "CAM", while id keeps "cam" because it was not blank.
        val cod = (m["codigo"].orEmpty().ifBlank { m["prefijo"].orEmpty() }.ifBlank { m["id"].orEmpty() }).uppercase()
        m["id"] = m["id"].orEmpty().ifBlank { cod }
        m["codigo"] = cod
        m["prefijo"] = m["prefijo"].orEmpty().ifBlank { cod }
        m["nombre"] = m["nombre"].orEmpty().ifBlank { cod }
        m["orden"] = m["orden"].orEmpty().ifBlank { "1" }
        return m
    }

    /**
     * Every item row leaves here with both key spellings filled for category, replacement cost and
     * daily percentage. Readers of the item table can therefore use either spelling.
     */
    private fun normalizarItem(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val folio = m["folio"].orEmpty().ifBlank { m["id"].orEmpty() }
        // The last fallback is the folio prefix: "TRA-004" gives "TRA". A folio without '-' is
        // used whole, because substringBefore returns the full string when the delimiter is
        // absent.
        val cat = m["categoria_id"].orEmpty().ifBlank { m["categoria_codigo"].orEmpty().ifBlank { folio.substringBefore('-') } }
        val costo = m["valor_reposicion"].orEmpty().ifBlank { m["costo_reposicion"].orEmpty().ifBlank { "0" } }
        // Daily percentage defaults to "4" and cost to "0" when neither spelling is present. Both
        // are stored as text without checking that they are numeric.
        val pct = m["porcentaje_dia"].orEmpty().ifBlank { m["pct_renta"].orEmpty().ifBlank { "4" } }
        m["id"] = folio
        m["folio"] = folio
        m["categoria_id"] = cat
        m["categoria_codigo"] = cat
        m["categoria"] = m["categoria"].orEmpty().ifBlank { cat }
        m["costo_reposicion"] = costo
        m["valor_reposicion"] = costo
        m["pct_renta"] = pct
        m["porcentaje_dia"] = pct
        m["precio_dia"] = m["precio_dia"].orEmpty().ifBlank { "0" }
        m["cantidad"] = m["cantidad"].orEmpty().ifBlank { "1" }
        m["estado"] = m["estado"].orEmpty().ifBlank { "Disponible" }
        // The default photo path always ends in .png, even though copiarFotosProductos may also
        // copy a .jpg for the same folio.
        m["foto"] = m["foto"].orEmpty().ifBlank { "assets/productos/$folio.png" }
        m["descripcion"] = m["descripcion"].orEmpty()
        m["ubicacion"] = m["ubicacion"].orEmpty().ifBlank { "Bodega Zentafen" }
        m["notas"] = m["notas"].orEmpty()
        return m
    }

    /**
     * The serial becomes the row id. A unit sent with neither serie nor id gets a blank id and is
     * later dropped by reemplazarTabla.
     */
    private fun normalizarUnidad(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val serie = m["serie"].orEmpty().ifBlank { m["id"].orEmpty() }
        m["id"] = serie
        m["serie"] = serie
        // num is taken from the text after the last '-': "CAM-001-3" gives 3. A serial without '-'
        // uses the default "1", and a non-numeric tail also falls back to 1. An explicit num in
        // the input wins.
        val num = serie.substringAfterLast('-', "1").toIntOrNull() ?: 1
        m["num"] = m["num"].orEmpty().ifBlank { num.toString() }
        m["estado"] = m["estado"].orEmpty().ifBlank { "Disponible" }
        m["ubicacion"] = m["ubicacion"].orEmpty().ifBlank { "Bodega Zentafen" }
        return m
    }

    /**
     * Fills whichever of the two line formats is missing so both stay available. The lineas shape
     * is {tipo, ref, qty} and the items_json shape is {item_id, cantidad}.
     */
    private fun normalizarPaquete(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val id = m["id"].orEmpty().ifBlank { m["folio"].orEmpty() }
        m["id"] = id
        m["folio"] = m["folio"].orEmpty().ifBlank { id }
        // Se completa `lineas` desde `items_json` o al revés, según cuál falte.
        val lineas = m["lineas"].orEmpty()
        val itemsJson = m["items_json"].orEmpty()
        // When both formats are present, or both are blank, nothing is converted. Parse errors
        // inside runCatching are swallowed and leave the field unchanged.
        if (lineas.isBlank() && itemsJson.isNotBlank()) {
            runCatching {
                val arr = JSONArray(itemsJson)
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val pieza = arr.getJSONObject(i)
                    val ref = pieza.optString("item_id").ifBlank { pieza.optString("ref") }
                    // cantidad takes precedence over qty, and a line with neither gets quantity 1.
                    val qty = pieza.optInt("cantidad", pieza.optInt("qty", 1))
                    out.put(JSONObject().put("tipo", pieza.optString("tipo", "item")).put("ref", ref).put("qty", qty))
                }
                m["lineas"] = out.toString()
            }
        } else if (itemsJson.isBlank() && lineas.isNotBlank()) {
            runCatching {
                val arr = JSONArray(lineas)
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val pieza = arr.getJSONObject(i)
                    val ref = pieza.optString("ref").ifBlank { pieza.optString("item_id") }
                    val qty = pieza.optInt("qty", pieza.optInt("cantidad", 1))
                    out.put(JSONObject().put("item_id", ref).put("cantidad", qty))
                }
                m["items_json"] = out.toString()
            }
        }
        return m
    }

    /**
     * Only id/folio and puesto/rol are reconciled. All other crew fields pass through as strings.
     */
    private fun normalizarCrew(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val id = m["id"].orEmpty().ifBlank { m["folio"].orEmpty() }
        m["id"] = id
        m["folio"] = m["folio"].orEmpty().ifBlank { id }
        // puesto is filled from rol first, and rol is then filled from the possibly updated
        // puesto, so whichever one was sent ends up in both.
        m["puesto"] = m["puesto"].orEmpty().ifBlank { m["rol"].orEmpty() }
        m["rol"] = m["rol"].orEmpty().ifBlank { m["puesto"].orEmpty() }
        return m
    }

    /**
     * Whole-table replacement: existing rows are cleared first, so rows absent from filas
     * disappear. Passing an empty list empties the table.
     */
    private fun reemplazarTabla(s: Store, tabla: String, filas: List<MutableMap<String, String>>) {
        val arr = s.t.getOrPut(tabla) { linkedMapOf() }
        arr.clear()
        filas.forEach { r ->
            val id = r["id"].orEmpty()
            // Rows with a blank id are skipped. When two rows share an id, the later one
            // overwrites the earlier one while keeping the first insertion position in the linked
            // map.
            if (id.isNotBlank()) arr[id] = r
        }
    }

    /**
     * Catalog tables (categorias, items, unidades, paquetes, crew, folios) are replaced only when
     * the payload carries a non-empty array or object, so an empty array keeps the local rows.
     * When preservarOperacion is false, operational tables present in the payload are replaced
     * even when the array is empty. Rows without an id there get their folio or the table name
     * plus a 1-based index, such as "pagos_3". Both versiones_contrato and versiones feed the
     * versiones table, and the later one in the list wins. A non-object array element throws out
     * of the call, after earlier tables were already replaced.
     */
    fun aplicarPayloadEnStore(s: Store, payload: JSONObject, assets: AssetManager? = null, preservarOperacion: Boolean = true) {
        synchronized(s) {
        // Config comercial: se combina con la actual y se limpian valores de ejemplo
        payload.optJSONObject("config")?.let { cfgJson ->
            val cfgActual = s.cfg().toMutableMap()
            // Payload keys override current values, but JSON null values are ignored, so the
            // payload cannot blank a setting by sending null.
            cfgJson.keys().forEach { k ->
                val v = cfgJson.opt(k)
                if (v != null && v != JSONObject.NULL) cfgActual[k] = v.toString()
            }
            // arrendador is filled from arrendador_nombre only when it is blank, so an explicit
            // arrendador is kept.
            if (cfgActual["arrendador"].isNullOrBlank() && !cfgActual["arrendador_nombre"].isNullOrBlank()) cfgActual["arrendador"] = cfgActual["arrendador_nombre"]!!
            // These three fields are cleared when they hold the exact sample values from the seed,
            // so sample data never shows as real business details.
            if (cfgActual["rfc"] == "AAAA010101XXX") cfgActual["rfc"] = ""
            if (cfgActual["banco"] == "BBVA México") cfgActual["banco"] = ""
            if (cfgActual["clabe"] == "012180015000000000") cfgActual["clabe"] = ""
            // web and the two mail fields get a default when blank and are reset to that default
            // when they contain ".work", compared without regard to case.
            cfgActual["web"] = cfgActual["web"].orEmpty().ifBlank { "empresa.example" }
            if (cfgActual["web"].orEmpty().contains(".work", true)) cfgActual["web"] = "empresa.example"
            cfgActual["correo"] = cfgActual["correo"].orEmpty().ifBlank { "contacto@empresa.example" }
            if (cfgActual["correo"].orEmpty().contains(".work", true)) cfgActual["correo"] = "contacto@empresa.example"
            cfgActual["correo_facturacion"] = cfgActual["correo_facturacion"].orEmpty().ifBlank { "facturacion@empresa.example" }
            if (cfgActual["correo_facturacion"].orEmpty().contains(".work", true)) cfgActual["correo_facturacion"] = "facturacion@empresa.example"
            // cfg.json is written straight into the store directory, before any table is touched
            // and independently of s.save().
            File(s.dir, "cfg.json").writeText(JSONObject(cfgActual).toString())
        }
        // Each line maps array elements through its normalizer. takeIf keeps an empty array from
        // wiping the table.
        payload.optJSONArray("categorias")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarCategoria) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "categorias", it) } }
        payload.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarItem) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "items", it) } }
        payload.optJSONArray("unidades")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarUnidad) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "unidades", it) } }
        payload.optJSONArray("paquetes")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarPaquete) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "paquetes", it) } }
        payload.optJSONArray("crew")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarCrew) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "crew", it) } }

        // Folios: último número usado por clave
        payload.optJSONObject("folios")?.let { f ->
            val rows = f.keys().asSequence().map { k -> linkedMapOf("id" to k, "ultimo" to f.optInt(k, 0).toString()) }.toList()
            // Each key of the folios object becomes a row whose ultimo is the key's integer value,
            // or 0 when that value is not numeric. construirPayloadDesdeStore rebuilds the same
            // object from these rows.
            if (rows.isNotEmpty()) reemplazarTabla(s, "folios", rows)
        }

        // Con preservarOperacion se conservan las tablas operativas locales; si no, se reemplazan con las del payload.
        if (!preservarOperacion) listOf(
            "clientes" to "clientes",
            "rentas" to "rentas",
            "versiones_contrato" to "versiones",
            "versiones" to "versiones",
            "mantenimiento" to "mantenimiento",
            "movimientos" to "movimientos",
            "pagos" to "pagos",
            "gastos" to "gastos",
            "facturas" to "facturas",
            "escaneos" to "escaneos"
        ).forEach { (key, tabla) ->
            payload.optJSONArray(key)?.let { a -> reemplazarTabla(s, tabla, (0 until a.length()).map { a.getJSONObject(it).jsonObjToStringMap().also { r -> if (r["id"].orEmpty().isBlank()) r["id"] = r["folio"].orEmpty().ifBlank { "${tabla}_${it+1}" } } }) }
        }

        // The user is always reset to "Admin" after an import, whatever it was before.
        s.usuario = "Admin"
        s.catalogoVersion = payload.optString("version", VERSION).ifBlank { VERSION }
        // A missing, zero or negative updated_at is replaced by SEED_TIMESTAMP.
        val importedUpdatedAt = payload.optLong("updated_at", SEED_TIMESTAMP).takeIf { it > 0L } ?: SEED_TIMESTAMP
        // The cloud stamp only moves forward. Importing an older payload leaves the newer local
        // stamp, which construirPayloadDesdeStore then builds on.
        s.cloudUpdatedAt = maxOf(s.cloudUpdatedAt, importedUpdatedAt)
        // Pending changes are dropped because the Store now mirrors the imported payload. The
        // state is then persisted while the lock is still held.
        s.pendientes.clear()
        s.save()
        }
        // Photo copying runs outside the synchronized block, so slow file I/O does not hold the
        // Store lock. It only writes files and does not touch tables.
        copiarFotosProductos(s, assets)
    }

    /**
     * Each row's string map becomes a JSON object with string values, so numbers go out as text.
     */
    private fun tablaAJson(s: Store, tabla: String): JSONArray {
        val out = JSONArray()
        s.all(tabla).forEach { row -> out.put(JSONObject().apply { row.forEach { (k,v) -> put(k,v) } }) }
        return out
    }

    /**
     * The export has side effects: it advances and saves cloudUpdatedAt, so two consecutive
     * exports never carry the same updated_at.
     */
    fun construirPayloadDesdeStore(s: Store): JSONObject {
        synchronized(s) {
        // Cloud CAS: toda estampa exportada es estrictamente mayor al documento cloud importado.
        val updatedAt = maxOf(System.currentTimeMillis(), s.cloudUpdatedAt + 1L)
        s.cloudUpdatedAt = updatedAt
        val payload = JSONObject()
        payload.put("version", s.catalogoVersion.ifBlank { VERSION })
        payload.put("updated_at", updatedAt)
        // Config is exported from the merged cfg(), the same map that aplicarPayloadEnStore wrote
        // to cfg.json.
        val config = JSONObject(); s.cfg().forEach { (k,v) -> config.put(k,v) }; payload.put("config", config)
        payload.put("categorias", tablaAJson(s, "categorias"))
        payload.put("items", tablaAJson(s, "items"))
        payload.put("unidades", tablaAJson(s, "unidades"))
        payload.put("paquetes", tablaAJson(s, "paquetes"))
        payload.put("crew", tablaAJson(s, "crew"))
        payload.put("clientes", tablaAJson(s, "clientes"))
        payload.put("cotizaciones", JSONArray()) // se exporta siempre vacío
        payload.put("rentas", tablaAJson(s, "rentas"))
        payload.put("mantenimiento", tablaAJson(s, "mantenimiento"))
        payload.put("movimientos", tablaAJson(s, "movimientos"))
        payload.put("pagos", tablaAJson(s, "pagos"))
        payload.put("gastos", tablaAJson(s, "gastos"))
        payload.put("facturas", tablaAJson(s, "facturas"))
        // The versiones table goes out under versiones_contrato, the first key that
        // aplicarPayloadEnStore reads back into versiones.
        payload.put("versiones_contrato", tablaAJson(s, "versiones"))
        payload.put("escaneos", tablaAJson(s, "escaneos"))
        // Folio counters are emitted as integers, and a blank id is skipped. A non-numeric ultimo
        // is exported as 0.
        val folios = JSONObject(); s.all("folios").forEach { r -> val id = r["id"].orEmpty(); if (id.isNotBlank()) folios.put(id, r["ultimo"]?.toIntOrNull() ?: 0) }
        payload.put("folios", folios)
        s.save()
        return payload
        }
    }
}

/**
 * Order of attempts: an exact serial match, the serial without an INV: prefix, and then an item id
 * or folio that picks one of that item's units. It returns null when the item is unknown or has no
 * units.
 */
fun Store.resolverUnidadEscaneo(rid: String, codigo: String, tipo: String): Map<String, String>? {
    val directa = unidadPorSerie(codigo)
    if (directa != null) return directa

    // Only INV: and inv: are removed here. ITEM: is stripped only by resolverItemEscaneo.
    val limpio = codigo.trim().removePrefix("INV:").removePrefix("inv:").trim()
    if (limpio.isEmpty()) return null
    unidadPorSerie(limpio)?.let { return it }

    // Item id and folio are compared without regard to case, so "tra-004" matches "TRA-004".
    val item = all("items").firstOrNull {
        it["id"].equals(limpio, true) || it["folio"].equals(limpio, true)
    } ?: return null
    // Units of the item are sorted by numeric num, with a non-numeric num sorting as 0, so the
    // lowest-numbered unit is picked first.
    val activas = all("unidades")
        .filter { it["item_id"].equals(item["id"], true) }
        .sortedBy { it["num"]?.toIntOrNull() ?: 0 }
    if (activas.isEmpty()) return null

    // Serials already scanned for salida on this rental, uppercased, are used by both branches
    // below.
    val seriesYaLeidas = escaneos(rid, "salida").mapNotNull { it["serie"]?.uppercase() }.toSet()
    // For salida, the first unit not yet scanned out is chosen. When all are out, the first unit
    // is returned again. Any other tipo is treated as a return: it prefers a unit that went out
    // and has not come back, then any unit not yet returned, and finally the first unit.
    return if (tipo == "salida") {
        activas.firstOrNull { (it["serie"] ?: "").uppercase() !in seriesYaLeidas } ?: activas.first()
    } else {
        val seriesYaEnvueltas = escaneos(rid, "entrada").mapNotNull { it["serie"]?.uppercase() }.toSet()
        activas.firstOrNull { (it["serie"] ?: "").uppercase() in seriesYaLeidas && (it["serie"] ?: "").uppercase() !in seriesYaEnvueltas }
            ?: activas.firstOrNull { (it["serie"] ?: "").uppercase() !in seriesYaEnvueltas }
            ?: activas.first()
    }
}
/**
 * Reads the seed from assets or the disk fallbacks and applies it. Unless preservarOperacion is
 * false, local operational tables are kept.
 */
fun Store.sembrarCatalogo45(assets: AssetManager? = null, preservarOperacion: Boolean = true) {
    val p = Catalogo45.leerSeedJson(assets)
    Catalogo45.aplicarPayloadEnStore(this, p, assets, preservarOperacion)
}

/**
 * Resuelve cualquier código escaneado en el almacén y lo traduce a un Modelo General (Item).
 * Soporta etiquetas con prefijo INV:/ITEM:, códigos de barras directos
 * y seriales exactos de unidades individuales.
 */
fun Store.resolverItemEscaneo(codigo: String): Map<String, String>? {
    // Whitespace is trimmed before any lookup, and a blank code returns null straight away.
    val limpio = codigo.trim()
    if (limpio.isEmpty()) return null
    
    // 1. Si es un código de unidad/serial, encontrar su modelo directamente
    val unidad = unidadPorSerie(limpio)
    // A serial whose item_id points to no item falls through to the later steps instead of
    // returning null.
    if (unidad != null) {
        get("items", unidad["item_id"])?.let { return it }
    }
    
    // Both INV: and ITEM: are stripped, in upper or lower case only. Mixed case such as "Inv:"
    // stays in place.
    val sinPrefijo = limpio.removePrefix("INV:").removePrefix("inv:").removePrefix("ITEM:").removePrefix("item:").trim()
    if (sinPrefijo.isEmpty()) return null
    
    // 2. Volver a buscar por serial con el código recortado
    val unidadSinPrefijo = unidadPorSerie(sinPrefijo)
    if (unidadSinPrefijo != null) {
        get("items", unidadSinPrefijo["item_id"])?.let { return it }
    }
    
    // 3. Extraer ID de item de un código con formato CMR-XXX-000-N
    val matchCom = Regex("^CMR-([A-Za-z]{3}-\\d{3})-\\d+$", RegexOption.IGNORE_CASE).matchEntire(sinPrefijo)
    // Example: "CMR-TRA-004-2" gives the model id "TRA-004", which is then matched against item id
    // or folio without regard to case.
    if (matchCom != null) {
        val idModelo = matchCom.groupValues.getOrNull(1)
        if (idModelo != null) {
            all("items").firstOrNull { 
                it["id"].equals(idModelo, ignoreCase = true) || it["folio"].equals(idModelo, ignoreCase = true)
            }?.let { return it }
        }
    }
    
    // 4. Comparar directamente con ID, Folio o código de barras del equipo
    return all("items").firstOrNull { 
        // Last resort: a case-insensitive match on id, folio or codigo_barras. The first matching
        // item in table order wins.
        it["id"].equals(sinPrefijo, ignoreCase = true) || 
        it["folio"].equals(sinPrefijo, ignoreCase = true) || 
        it["codigo_barras"].equals(sinPrefijo, ignoreCase = true) 
    }
}

/** Lee las líneas de un paquete desde `lineas` o, si no hay ninguna, desde `items_json`. */
fun Store.lineasPaquete(paq: Map<String, String>): MutableList<MutableMap<String, String>> {
    val lista = mutableListOf<MutableMap<String, String>>()
    val elLineas = paq["lineas"] ?: ""
    // lineas takes priority. items_json is read only when lineas yields no usable line, including
    // when it fails to parse.
    if (elLineas.isNotBlank() && elLineas.trim().startsWith("[")) {
        try {
            val arr = JSONArray(elLineas)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val ref = obj.optString("ref", obj.optString("item_id", "")).trim()
                // Quantities below 1 are raised to 1. Lines with a blank ref are dropped, and tipo
                // is always rewritten as "item".
                val qty = obj.optInt("qty", obj.optInt("cantidad", 1)).coerceAtLeast(1)
                if (ref.isNotEmpty()) {
                    lista.add(linkedMapOf("tipo" to "item", "ref" to ref, "qty" to qty.toString()))
                }
            }
        } catch (ignored: Throwable) {}
    }
    // Here item_id takes precedence over ref and cantidad over qty, which is the reverse of the
    // lineas branch.
    if (lista.isEmpty()) {
        val lJson = paq["items_json"] ?: ""
        if (lJson.isNotBlank() && lJson.trim().startsWith("[")) {
            try {
                val arr = JSONArray(lJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val ref = obj.optString("item_id", obj.optString("ref", "")).trim()
                    val qty = obj.optInt("cantidad", obj.optInt("qty", 1)).coerceAtLeast(1)
                    if (ref.isNotEmpty()) {
                        lista.add(linkedMapOf("tipo" to "item", "ref" to ref, "qty" to qty.toString()))
                    }
                }
            } catch (ignored: Throwable) {}
        }
    }
    return lista
}

/** Crea o actualiza un paquete, guardando sus líneas como JSON. */
fun Store.guardarPaqueteOperativo(paqId: String?, nombre: String, descripcion: String = "", descuentoPct: Int = 10, lineas: List<Map<String, String>>, precioManual: Int? = null): Map<String, String> {
    // Lines with a blank ref or a quantity that is missing, non-numeric or not positive are
    // discarded before pricing.
    val cleanLines = lineas.filter { !it["ref"].isNullOrBlank() && (it["qty"]?.toIntOrNull() ?: 0) > 0 }
    val jsonLineas = JSONArray()
    val jsonItems = JSONArray()
    var subtotal = 0
    for (l in cleanLines) {
        val ref = l["ref"]!!.trim()
        val qty = (l["qty"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val item = get("items", ref)
        // A ref with no matching item contributes 0 to the subtotal but is still stored in both
        // line formats.
        val precioDia = if (item != null) precioItem(item).toInt() else 0
        subtotal += precioDia * qty
        
        // Formato "lineas"
        jsonLineas.put(JSONObject().put("tipo", "item").put("ref", ref).put("qty", qty))
        // Formato "items_json"
        jsonItems.put(JSONObject().put("item_id", ref).put("cantidad", qty))
    }
    
    // Example: items at 300 and 200 per day with quantities 2 and 1 give a subtotal of 800. A 10%
    // discount makes 720. A discount above 90 is capped at 90.
    val pctClamped = descuentoPct.coerceIn(0, 90)
    // Math.rint rounds halves to the even integer, so 4.5 becomes 4 and 5.5 becomes 6.
    val precioDiaCalculado = Math.rint(subtotal * (1.0 - (pctClamped / 100.0))).toInt()
    val precioFinal = if (precioManual != null && precioManual > 0) precioManual else precioDiaCalculado
    
    val id = if (!paqId.isNullOrBlank()) {
        paqId.trim()
    } else {
        // The new id is one more than the highest numeric PAQ- suffix, or PAQ-006 when none
        // parses. PAQ-007 and PAQ-012 give PAQ-013. Numbers past 999 simply widen, as in PAQ-1000.
        val nums = all("paquetes").mapNotNull { it["id"]?.removePrefix("PAQ-")?.toIntOrNull() }
        val nxt = (nums.maxOrNull() ?: 5) + 1
        "PAQ-" + "%03d".format(java.util.Locale.US, nxt)
    }
    
    val m = linkedMapOf(
        "id" to id,
        "folio" to id,
        "nombre" to nombre.trim().ifBlank { "Paquete $id" },
        "descripcion" to descripcion.trim(),
        "descuento_pct" to pctClamped.toString(),
        "subtotal_dia" to subtotal.toString(),
        "precio_dia" to precioFinal.toString(),
        "lineas" to jsonLineas.toString(),
        "items_json" to jsonItems.toString(),
        "activo" to "1"
    )
    // The total unit count only feeds the description text passed to upsert. It is not stored in
    // the row.
    val totalUnidades = cleanLines.sumOf { it["qty"]?.toIntOrNull() ?: 0 }
    return upsert("paquetes", m, "paquete por escaneo", id + " " + m["nombre"] + " (" + totalUnidades + " uds)")
}

/** Resuelve el código escaneado (serial o etiqueta de código de barras) y agrega o incrementa el equipo en el paquete de forma operativa. */
fun Store.escanearEnPaquete(paqId: String, codigo: String): ResPaqueteEscaneo {
    // A missing package throws, unlike cambiarCantidadEnPaquete, which returns null.
    val paq = get("paquetes", paqId) ?: throw IllegalArgumentException("El paquete $paqId no existe.")
    val item = resolverItemEscaneo(codigo)
    
    if (item == null) {
        return ResPaqueteEscaneo(
            ok = false,
            estado = "desconocido",
            paqId = paqId,
            itemId = "",
            folio = "",
            nombreItem = "",
            nuevaCantidad = 0,
            totalArticulos = 0,
            totalUnidades = 0,
            precioDiaPaquete = 0,
            msg = "DESCONOCIDO: El código ${codigo.trim()} no corresponde a ningún equipo ni serie del inventario."
        )
    }
    
    val itemId = item["id"]!!
    val itemFolio = item["folio"].takeIf { !it.isNullOrBlank() } ?: itemId
    val itemNombre = item["nombre"] ?: ""
    // Stock is at least 1, so an item with no recorded quantity can still be added once.
    val stockTotal = cantidad(itemId).coerceAtLeast(1)
    
    val lineas = lineasPaquete(paq)
    val idx = lineas.indexOfFirst { it["ref"].equals(itemId, ignoreCase = true) }
    
    var accion: String
    var cantidadActual: Int
    if (idx >= 0) {
        val cActual = lineas[idx]["qty"]?.toIntOrNull() ?: 1
        // At the limit nothing is saved. The qty change below only affects the local list used to
        // report totals, and the price is the one already stored.
        if (cActual >= stockTotal) {
            // Caps an over-limit line at stock in the reported totals, for example a qty of 5 with
            // a stock of 3 is reported as 3.
            lineas[idx]["qty"] = stockTotal.toString()
            val unidadesTotales = lineas.sumOf { it["qty"]?.toIntOrNull() ?: 0 }
            val precioDia = paq["precio_dia"]?.toDoubleOrNull()?.toInt() ?: 0
            return ResPaqueteEscaneo(
                ok = false,
                estado = "limite_stock",
                paqId = paqId,
                itemId = itemId,
                folio = itemFolio,
                nombreItem = itemNombre,
                nuevaCantidad = stockTotal,
                totalArticulos = lineas.size,
                totalUnidades = unidadesTotales,
                precioDiaPaquete = precioDia,
                msg = "LÍMITE DE STOCK: [$itemFolio] $itemNombre solo tiene $stockTotal unidad(es) en inventario."
            )
        }
        
        accion = "incrementado"
        // One unit per scan, never above stock.
        cantidadActual = (cActual + 1).coerceAtMost(stockTotal)
        lineas[idx]["qty"] = cantidadActual.toString()
    } else {
        accion = "agregado"
        cantidadActual = 1
        lineas.add(linkedMapOf("tipo" to "item", "ref" to itemId, "qty" to "1"))
    }
    
    // Guardar paquete usando el modo operativo y recalcular de forma consistente
    val descuento = paq["descuento_pct"]?.toDoubleOrNull()?.toInt() ?: 10
    val pNombre = paq["nombre"] ?: ""
    val pDesc = paq["descripcion"] ?: ""
    // Saving goes through guardarPaqueteOperativo with no manual price, so precio_dia is always
    // recalculated from item prices and the stored discount. A missing descuento_pct means 10, and
    // a decimal such as "12.5" truncates to 12.
    val paqGuardado = guardarPaqueteOperativo(paqId, pNombre, pDesc, descuento, lineas, null)
    
    // Totals come from the local list that was passed to the save, which contains the same lines
    // that were written.
    val unidadesTotalesFinal = lineas.sumOf { it["qty"]?.toIntOrNull() ?: 0 }
    val precioDiaFinal = paqGuardado["precio_dia"]?.toDoubleOrNull()?.toInt() ?: 0
    val accionMsg = if (accion == "agregado") "Equipo agregado al paquete" else "Cantidad incrementada en paquete"
    
    return ResPaqueteEscaneo(
        ok = true,
        estado = accion,
        paqId = paqId,
        itemId = itemId,
        folio = itemFolio,
        nombreItem = itemNombre,
        nuevaCantidad = cantidadActual,
        totalArticulos = lineas.size,
        totalUnidades = unidadesTotalesFinal,
        precioDiaPaquete = precioDiaFinal,
        msg = "$accionMsg $paqId: $itemFolio $itemNombre (Cantidad: $cantidadActual · Total unidades en paquete: $unidadesTotalesFinal)."
    )
}

/** Permite modificar la cantidad de un equipo específico dentro del paquete (borrando si llega a 0). */
fun Store.cambiarCantidadEnPaquete(paqId: String, itemId: String, nuevaCantidad: Int): Map<String, String>? {
    // Returns null when the package does not exist. Otherwise it returns the saved row.
    val paq = get("paquetes", paqId) ?: return null
    val lineas = lineasPaquete(paq)
    val idx = lineas.indexOfFirst { it["ref"].equals(itemId, ignoreCase = true) }
    
    val stockTotal = cantidad(itemId).coerceAtLeast(1)
    // The request is capped at stock: with a stock of 3, asking for 5 stores 3. Zero or a negative
    // value removes the line.
    val clamped = nuevaCantidad.coerceAtMost(stockTotal)

    // Removing an item that is not in the package leaves the lines unchanged, but the package is
    // still saved and repriced.
    if (clamped <= 0) {
        if (idx >= 0) lineas.removeAt(idx)
    } else {
        if (idx >= 0) {
            lineas[idx]["qty"] = clamped.toString()
        } else {
            lineas.add(linkedMapOf("tipo" to "item", "ref" to itemId, "qty" to clamped.toString()))
        }
    }
    // Same save path as escanearEnPaquete, so the price and both line formats are rebuilt with the
    // stored discount, which defaults to 10.
    val descuento = paq["descuento_pct"]?.toDoubleOrNull()?.toInt() ?: 10
    val pNombre = paq["nombre"] ?: ""
    val pDesc = paq["descripcion"] ?: ""
    return guardarPaqueteOperativo(paqId, pNombre, pDesc, descuento, lineas, null)
}

/** Regresa las rentas activas ordenadas por prioridad de estado y luego por fecha de carga. */
fun Store.rentasActivasOperativas(): List<Map<String, String>> {
    // A lower number sorts first. A state not in this map gets 99 and goes after all listed
    // states.
    val prioridad = mapOf(
        "En set" to 1,
        "Equipo recogido" to 2,
        "Anticipo" to 3,
        "Aceptada" to 4,
        "Devolución" to 5,
        "Facturación" to 6,
        "Pago final" to 7,
        "Cotización" to 8,
        "Solicitud" to 9
    )
    // Only Cerrada and Cancelada rentals are excluded. Ties in priority are ordered by carga
    // compared as text, with a missing carga sorting first.
    return all("rentas")
        .filter { it["estado"] !in setOf("Cerrada", "Cancelada") }
        .sortedWith(compareBy({ prioridad[it["estado"]] ?: 99 }, { it["carga"] ?: "" }))
}

/** Reporta alertas de checklist (faltantes, adicionales, devoluciones incompletas) de forma legible para UI. */
fun Store.alertasFormalesChecklist(r: Map<String, String>, tipo: String): List<String> {
    // The salida branch reports undelivered lines or full delivery. Any other tipo reports missing
    // returns, complete reception or the absence of a checkout. Foreign serials are appended in
    // both cases.
    val res = checklist(r)
    val msg = mutableListOf<String>()
    if (tipo == "salida") {
        // A row is pending while its salida count is below its qty. The header count is res.total
        // minus res.salida.
        val pend = res.filas.filter { it.salida < it.qty }
        if (pend.isNotEmpty()) {
            msg += "PENDIENTES DE ENTREGA (${res.total - res.salida}): " + pend.joinToString(", ") { "${it.folio} (${it.salida}/${it.qty})" }
        } else if (res.total > 0) {
            msg += "ENTREGA COMPLETA: Se registraron las ${res.total} unidades solicitadas en la renta."
        }
    } else {
        // If units went out, nothing is missing and entrada is still below salida, none of these
        // messages is added.
        if (res.noDevueltas.isNotEmpty()) {
            msg += "FALTANTES (${res.noDevueltas.size}): " + res.noDevueltas.joinToString(", ") { it["serie"] ?: "" }
        } else if (res.salida > 0 && res.entrada >= res.salida) {
            msg += "RECEPCIÓN COMPLETA: Se recibieron todas las unidades que salieron a campo."
        } else if (res.salida == 0) {
            msg += "SIN SALIDA PREVIA: Esta renta aún no registra unidades de salida (Check-out)."
        }
    }
    // Extras are reported for both tipos, after the main message.
    if (res.extras.isNotEmpty()) msg += "AJENO (${res.extras.size}): " + res.extras.joinToString(", ") { it["serie"] ?: "" }
    return msg
}
