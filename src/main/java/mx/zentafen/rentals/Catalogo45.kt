package mx.zentafen.rentals

import android.content.res.AssetManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catálogo de 45 productos: lectura de assets y aplicación/exportación del payload de sincronización.
 */
object Catalogo45 {
    const val VERSION = "0.3.0-v10"
    /** Marca de tiempo por defecto cuando el payload no trae `updated_at` válido. */
    const val SEED_TIMESTAMP = 1793080000000L

    /**
     * Photo copying follows this list and its order.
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

    fun leerTextoAsset(assets: AssetManager?, nombre: String): String {
        return try {
            // With no AssetManager or a failed open, the first existing path in the list below is
            // read. If none exists, this throws.
            assets?.open(nombre)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: throw IllegalStateException("Sin AssetManager")
        } catch (_: Throwable) {
            listOf(
                File("src/main/assets/$nombre"),
                File("app/src/main/assets/$nombre"),
                File("/workspace/zentafen_app/android/app/src/main/assets/$nombre"),
                File("/workspace/zentafen_nuevo_inventario_pdf/$nombre")
            ).firstOrNull { it.exists() }?.readText(Charsets.UTF_8)
                ?: throw IllegalStateException("No se encontró el asset $nombre")
        }
    }

    fun leerBytesAsset(assets: AssetManager?, ruta: String): ByteArray? {
        // Same lookup as the text reader, but it returns null instead of throwing.
        return try { assets?.open(ruta)?.use { it.readBytes() } } catch (_: Throwable) { null }
            ?: listOf(
                File("src/main/assets/$ruta"),
                File("app/src/main/assets/$ruta"),
                File("/workspace/zentafen_app/android/app/src/main/assets/$ruta"),
                File("/workspace/zentafen_app_web/app_carpeta/assets/$ruta")
            ).firstOrNull { it.exists() }?.readBytes()
    }

    /**
     * A missing file throws IllegalStateException, and malformed JSON throws from the parser.
     */
    fun leerSeedJson(assets: AssetManager? = null): JSONObject = JSONObject(leerTextoAsset(assets, "zentafen_cloud_seed_payload.json"))
    fun leerCatalogo45Json(assets: AssetManager? = null): JSONArray = JSONArray(leerTextoAsset(assets, "catalogo_zentafen_45.json"))

    fun copiarFotosProductos(s: Store, assets: AssetManager? = null): Int {
        val dir = carpetaFotos(s)
        var copiadas = 0
        FOLIOS_ESPERADOS.forEach { folio ->
            listOf("jpg", "png").forEach { ext ->
                val dst = File(dir, "$folio.$ext")
                // An existing non-empty file is never overwritten, but it is still counted.
                if (!dst.exists() || dst.length() == 0L) {
                    val b = leerBytesAsset(assets, "productos/$folio.$ext")
                    // Skips only this extension. A missing or empty asset is not counted, so the
                    // result ranges from 0 to 90.
                    if (b == null || b.isEmpty()) return@forEach
                    dst.writeBytes(b)
                }
                copiadas++
            }
        }
        return copiadas
    }

    private fun JSONObject.jsonObjToStringMap(): MutableMap<String, String> {
        val out = mutableMapOf<String, String>()
        val it = keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = opt(k)
            // A JSON null becomes "". Nested objects and arrays are kept as their JSON text.
            out[k] = if (v == null || v == JSONObject.NULL) "" else v.toString()
        }
        return out
    }

    private fun normalizarCategoria(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        // Priority is codigo, then prefijo, then id, uppercased. Example: {"id":"cam"} gives
        // codigo "CAM" while id stays "cam".
        val cod = (m["codigo"].orEmpty().ifBlank { m["prefijo"].orEmpty() }.ifBlank { m["id"].orEmpty() }).uppercase()
        m["id"] = m["id"].orEmpty().ifBlank { cod }
        m["codigo"] = cod
        m["prefijo"] = m["prefijo"].orEmpty().ifBlank { cod }
        m["nombre"] = m["nombre"].orEmpty().ifBlank { cod }
        m["orden"] = m["orden"].orEmpty().ifBlank { "1" }
        return m
    }

    private fun normalizarItem(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val folio = m["folio"].orEmpty().ifBlank { m["id"].orEmpty() }
        // Last fallback is the folio prefix, for example "TRA-004" gives "TRA".
        val cat = m["categoria_id"].orEmpty().ifBlank { m["categoria_codigo"].orEmpty().ifBlank { folio.substringBefore('-') } }
        val costo = m["valor_reposicion"].orEmpty().ifBlank { m["costo_reposicion"].orEmpty().ifBlank { "0" } }
        val pct = m["porcentaje_dia"].orEmpty().ifBlank { m["pct_renta"].orEmpty().ifBlank { "4" } }
        m["id"] = folio
        m["folio"] = folio
        m["categoria_id"] = cat
        m["categoria_codigo"] = cat
        m["categoria"] = m["categoria"].orEmpty().ifBlank { cat }
        // Both old and new field names are written with the same value, so readers of either
        // agree. Defaults are cost "0" and rate "4".
        m["costo_reposicion"] = costo
        m["valor_reposicion"] = costo
        m["pct_renta"] = pct
        m["porcentaje_dia"] = pct
        m["precio_dia"] = m["precio_dia"].orEmpty().ifBlank { "0" }
        m["cantidad"] = m["cantidad"].orEmpty().ifBlank { "1" }
        m["estado"] = m["estado"].orEmpty().ifBlank { "Disponible" }
        m["foto"] = m["foto"].orEmpty().ifBlank { "assets/productos/$folio.png" }
        m["descripcion"] = m["descripcion"].orEmpty()
        m["ubicacion"] = m["ubicacion"].orEmpty().ifBlank { "Bodega Zentafen" }
        m["notas"] = m["notas"].orEmpty()
        return m
    }

    private fun normalizarUnidad(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val serie = m["serie"].orEmpty().ifBlank { m["id"].orEmpty() }
        m["id"] = serie
        m["serie"] = serie
        // "X-003" gives 3. With no dash or a non-numeric suffix, the value is 1.
        val num = serie.substringAfterLast('-', "1").toIntOrNull() ?: 1
        m["num"] = m["num"].orEmpty().ifBlank { num.toString() }
        m["estado"] = m["estado"].orEmpty().ifBlank { "Disponible" }
        m["ubicacion"] = m["ubicacion"].orEmpty().ifBlank { "Bodega Zentafen" }
        return m
    }

    private fun normalizarPaquete(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val id = m["id"].orEmpty().ifBlank { m["folio"].orEmpty() }
        m["id"] = id
        m["folio"] = m["folio"].orEmpty().ifBlank { id }
        // Se completa `lineas` desde `items_json` o al revés, según cuál falte.
        val lineas = m["lineas"].orEmpty()
        val itemsJson = m["items_json"].orEmpty()
        // Conversion runs in one direction only. If both fields are filled or both are blank,
        // nothing changes. A parse failure leaves the fields as they were.
        if (lineas.isBlank() && itemsJson.isNotBlank()) {
            runCatching {
                val arr = JSONArray(itemsJson)
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    val ref = it.optString("item_id").ifBlank { it.optString("ref") }
                    val qty = it.optInt("cantidad", it.optInt("qty", 1))
                    out.put(JSONObject().put("tipo", it.optString("tipo", "item")).put("ref", ref).put("qty", qty))
                }
                m["lineas"] = out.toString()
            }
        } else if (itemsJson.isBlank() && lineas.isNotBlank()) {
            runCatching {
                val arr = JSONArray(lineas)
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    val ref = it.optString("ref").ifBlank { it.optString("item_id") }
                    val qty = it.optInt("qty", it.optInt("cantidad", 1))
                    out.put(JSONObject().put("item_id", ref).put("cantidad", qty))
                }
                m["items_json"] = out.toString()
            }
        }
        return m
    }

    private fun normalizarCrew(o: JSONObject): MutableMap<String, String> {
        val m = o.jsonObjToStringMap()
        val id = m["id"].orEmpty().ifBlank { m["folio"].orEmpty() }
        m["id"] = id
        m["folio"] = m["folio"].orEmpty().ifBlank { id }
        // Order matters: puesto is filled from rol first, then rol from puesto, so either one
        // alone fills both.
        m["puesto"] = m["puesto"].orEmpty().ifBlank { m["rol"].orEmpty() }
        m["rol"] = m["rol"].orEmpty().ifBlank { m["puesto"].orEmpty() }
        return m
    }

    private fun reemplazarTabla(s: Store, tabla: String, filas: List<MutableMap<String, String>>) {
        val arr = s.t.getOrPut(tabla) { linkedMapOf() }
        // The existing map is cleared and refilled rather than replaced.
        arr.clear()
        filas.forEach { r ->
            val id = r["id"].orEmpty()
            if (id.isNotBlank()) arr[id] = r
        }
    }

    fun aplicarPayloadEnStore(s: Store, payload: JSONObject, assets: AssetManager? = null, preservarOperacion: Boolean = true) {
        synchronized(s) {
        // Config comercial: se combina con la actual y se limpian valores de ejemplo
        payload.optJSONObject("config")?.let { cfgJson ->
            val cfgActual = cfg(s).toMutableMap()
            // A JSON null in the payload never erases a value already in the config.
            cfgJson.keys().forEach { k ->
                val v = cfgJson.opt(k)
                if (v != null && v != JSONObject.NULL) cfgActual[k] = v.toString()
            }
            if (cfgActual["arrendador"].isNullOrBlank() && !cfgActual["arrendador_nombre"].isNullOrBlank()) cfgActual["arrendador"] = cfgActual["arrendador_nombre"]!!
            // Known sample values are blanked so they are not kept as real data.
            if (cfgActual["rfc"] == "AAAA010101XXX") cfgActual["rfc"] = ""
            if (cfgActual["banco"] == "BBVA México") cfgActual["banco"] = ""
            if (cfgActual["clabe"] == "012180015000000000") cfgActual["clabe"] = ""
            cfgActual["web"] = cfgActual["web"].orEmpty().ifBlank { "empresa.example" }
            if (cfgActual["web"].orEmpty().contains(".work", true)) cfgActual["web"] = "empresa.example"
            cfgActual["correo"] = cfgActual["correo"].orEmpty().ifBlank { "contacto@empresa.example" }
            if (cfgActual["correo"].orEmpty().contains(".work", true)) cfgActual["correo"] = "contacto@empresa.example"
            cfgActual["correo_facturacion"] = cfgActual["correo_facturacion"].orEmpty().ifBlank { "facturacion@empresa.example" }
            if (cfgActual["correo_facturacion"].orEmpty().contains(".work", true)) cfgActual["correo_facturacion"] = "facturacion@empresa.example"
            // Config goes straight to `cfg.json`, separately from `s.save()`.
            File(s.dir, "cfg.json").writeText(JSONObject(cfgActual as Map<*, *>).toString())
        }
        // An absent or empty array leaves the table unchanged. Otherwise the whole table is
        // replaced, rows with a blank id are dropped, and the last row wins on a duplicate id.
        payload.optJSONArray("categorias")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarCategoria) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "categorias", it) } }
        payload.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarItem) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "items", it) } }
        payload.optJSONArray("unidades")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarUnidad) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "unidades", it) } }
        payload.optJSONArray("paquetes")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarPaquete) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "paquetes", it) } }
        payload.optJSONArray("crew")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let(::normalizarCrew) }.takeIf { it.isNotEmpty() }?.let { reemplazarTabla(s, "crew", it) } }

        // Folios: último número usado por clave
        payload.optJSONObject("folios")?.let { f ->
            val rows = f.keys().asSequence().map { k -> linkedMapOf("id" to k, "ultimo" to f.optInt(k, 0).toString()) }.toList()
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

        s.usuario = "Admin"
        s.catalogoVersion = payload.optString("version", VERSION).ifBlank { VERSION }
        // A missing, zero or negative `updated_at` falls back to SEED_TIMESTAMP. `maxOf` below
        // keeps `cloudUpdatedAt` from ever moving backwards.
        val importedUpdatedAt = payload.optLong("updated_at", SEED_TIMESTAMP).takeIf { it > 0L } ?: SEED_TIMESTAMP
        s.cloudUpdatedAt = maxOf(s.cloudUpdatedAt, importedUpdatedAt)
        // Applying a payload discards every pending local change.
        s.pendientes.clear()
        s.save()
        }
        // Runs after the lock is released.
        copiarFotosProductos(s, assets)
    }

    private fun tablaAJson(s: Store, tabla: String): JSONArray {
        val out = JSONArray()
        // Values are exported as strings, as they are stored.
        s.all(tabla).forEach { row -> out.put(JSONObject().apply { row.forEach { (k,v) -> put(k,v) } }) }
        return out
    }

    fun construirPayloadDesdeStore(s: Store): JSONObject {
        synchronized(s) {
        // Cloud CAS: toda estampa exportada es estrictamente mayor al documento cloud importado.
        val updatedAt = maxOf(System.currentTimeMillis(), s.cloudUpdatedAt + 1L)
        // Storing the new stamp makes a second export in the same millisecond still increase, for
        // example 2001 then 2002.
        s.cloudUpdatedAt = updatedAt
        val payload = JSONObject()
        payload.put("version", s.catalogoVersion.ifBlank { VERSION })
        payload.put("updated_at", updatedAt)
        val config = JSONObject(); cfg(s).forEach { (k,v) -> config.put(k,v) }; payload.put("config", config)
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
        payload.put("versiones_contrato", tablaAJson(s, "versiones"))
        payload.put("escaneos", tablaAJson(s, "escaneos"))
        // Blank ids are skipped, and an unparseable `ultimo` is exported as 0.
        val folios = JSONObject(); s.all("folios").forEach { r -> val id = r["id"].orEmpty(); if (id.isNotBlank()) folios.put(id, r["ultimo"]?.toIntOrNull() ?: 0) }
        payload.put("folios", folios)
        s.save()
        return payload
        }
    }
}
