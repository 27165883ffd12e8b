/*
 * Extends Store with the rental workflow built on the records it keeps: configuration with
 * defaults, item and client records, rental quotes, contract versions, unit scanning and local
 * photo files. Most functions read records through all and get, check their input and throw
 * IllegalArgumentException with a message for the user, then write through upsert with an action
 * label and a detail text. Scanning ties the pieces together: registrarEscaneo writes a scan, a
 * movement and the unit state, then estadoPorEscaneo rebuilds the checklist to move the rental
 * state forward. The scan, signed-contract and director photo helpers copy files under
 * dir/expedientes by sanitized folio and store only the file name on the record.
 */
package mx.zentafen.rentals

import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Item fields stored beyond the ones altaItem and editarItem take; altaItemCompleto and
 * editarItemCompleto drop precio_dia and descripcion from this list because they pass those two
 * separately.
 */
val CAMPOS_ITEM = listOf("descripcion", "precio_dia", "costo_reposicion", "pct_renta", "fecha_adquisicion", "estado", "notas")

/**
 * Fields that guardarRenta copies, trimmed, from the form into the rental record; a missing key
 * becomes an empty string.
 */
val CAMPOS_RENTA = listOf("solicita", "director", "responsable", "ine", "recolector", "proyecto", "direccion",
    "telefono", "correo", "carga", "devolucion", "dias", "descuento_pct", "isr_pct", "ivaret_pct", "notas")

// ====== Configuración, altas completas y contacto reutilizable ======
fun Store.cfg(): MutableMap<String, String> {
    // Starts from Cfg.DEFAULT and overlays every key found in dir/cfg.json, read as text with
    // optString. Keys absent from the file keep their defaults, and keys the defaults lack are
    // kept as well.
    val datos = Cfg.DEFAULT.toMutableMap()
    val f = File(dir, "cfg.json")
    if (f.exists()) {
        try {
            val o = JSONObject(f.readText())
            val claves = o.keys()
            while (claves.hasNext()) {
                val clave = claves.next()
                datos[clave] = o.optString(clave)
            }
        } catch (e: Exception) {
            // Un JSON ilegible no impide continuar: quedan los valores ya leídos y los predeterminados.
        }
    }
    // Un valor vacío o con dominio .work se reemplaza por el predeterminado.
    val web = datos["web"].orEmpty()
    if (web.isBlank() || web.contains(".work", ignoreCase = true)) {
        datos["web"] = "renta-equipo.example"
    }
    val correo = datos["correo"].orEmpty()
    if (correo.isBlank() || correo.contains(".work", ignoreCase = true)) {
        datos["correo"] = "contacto@renta-equipo.example"
    }
    val correoFacturacion = datos["correo_facturacion"].orEmpty()
    if (correoFacturacion.isBlank() || correoFacturacion.contains(".work", ignoreCase = true)) {
        datos["correo_facturacion"] = "facturacion@renta-equipo.example"
    }
    return datos
}

/**
 * Reads the current config, defaults included, and overlays the trimmed changes, so the saved file
 * holds every default key as well. The JSON is written to cfg.json.tmp first; then the old file is
 * deleted and the temporary one is renamed over it.
 */
fun Store.guardarCfg(cambios: Map<String, String>) {
    val actuales = cfg()
    actuales.putAll(cambios.mapValues { it.value.trim() })
    val final = File(dir, "cfg.json")
    val temporal = File(dir, "cfg.json.tmp")
    temporal.writeText(JSONObject(actuales).toString())
    if (final.exists()) final.delete()
    temporal.renameTo(final)
}

/**
 * Parses a money or number field after trimming and removing commas and dollar signs. '$1,350.50'
 * gives 1350.50, a null or blank value gives zero, and text such as '12a' gives null, which
 * callers treat as invalid.
 */
private fun num(s: String?): BigDecimal? {
    val limpio = (s ?: "").trim().replace(",", "").replace("$", "")
    return if (limpio.isEmpty()) BigDecimal.ZERO else limpio.toBigDecimalOrNull()
}

/**
 * Throws IllegalArgumentException with the first problem found: a blank nombre; a price,
 * replacement cost or rent percent that num cannot read; a non-empty acquisition date for which
 * C.fecha returns null; or an estado outside Cfg.ITEM_ESTADOS, where blank counts as Disponible.
 * Blank numbers pass because num reads them as zero.
 */
fun Store.validarItem(d: Map<String, String>) {
    if ((d["nombre"] ?: "").isBlank()) throw IllegalArgumentException("Escriba el nombre del artículo.")
    listOf("precio_dia" to "El precio por día", "costo_reposicion" to "El costo de reposición", "pct_renta" to "El % de renta")
        .forEach { (campo, nombre) ->
            if (num(d[campo]) == null) throw IllegalArgumentException("$nombre debe ser un número, por ejemplo 350.00.")
        }
    val fecha = d["fecha_adquisicion"].orEmpty().trim()
    if (fecha.isNotEmpty() && C.fecha(fecha) == null) {
        throw IllegalArgumentException("La fecha de adquisición debe tener el formato AAAA-MM-DD.")
    }
    if (d["estado"].orEmpty().ifBlank { "Disponible" } !in Cfg.ITEM_ESTADOS) throw IllegalArgumentException("Estado no válido.")
}

/**
 * Validates first, then creates the item through altaItem with the price and description. A second
 * upsert, keyed by the new id, writes the remaining CAMPOS_ITEM values, and a blank estado is
 * stored as Disponible. The returned map is the result of that second upsert.
 */
fun Store.altaItemCompleto(categoriaId: String, nombre: String, cantidad: String, d: Map<String, String>): Map<String, String> {
    validarItem(d + ("nombre" to nombre))
    val item = altaItem(categoriaId, nombre, cantidad, d["precio_dia"] ?: "", d["descripcion"] ?: "")
    return upsert(
        "items",
        linkedMapOf("id" to item["id"]!!) + CAMPOS_ITEM.filter { it != "precio_dia" && it != "descripcion" }.associateWith { (d[it] ?: "").trim() }.let {
            if (it["estado"].isNullOrBlank()) it + ("estado" to "Disponible") else it
        },
        "edición",
        "${item["folio"]} datos completos"
    )
}

/**
 * Uses the same two-step write as altaItemCompleto, but on an existing id; here a blank estado is
 * written as given rather than replaced by Disponible.
 */
fun Store.editarItemCompleto(id: String, categoriaId: String, nombre: String, d: Map<String, String>): Map<String, String> {
    validarItem(d + ("nombre" to nombre))
    editarItem(id, categoriaId, nombre, d["precio_dia"] ?: "", d["descripcion"] ?: "")
    return upsert(
        "items",
        linkedMapOf("id" to id) + CAMPOS_ITEM.filter { it != "precio_dia" && it != "descripcion" }.associateWith { (d[it] ?: "").trim() },
        "edición",
        nombre.trim()
    )
}

/**
 * Collapses runs of whitespace to one space and trims, so '  Ana   López ' becomes 'Ana López';
 * null becomes empty.
 */
private fun norm(t: String?): String = (t ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

/**
 * Returns up to limite clients, sorted by lowercase nombre. An empty query returns the first
 * limite. Otherwise, names that start with the query come first, then clients whose nombre or
 * empresa contains it, so for 'ana' the client 'Ana López' comes before 'Mariana'.
 */
fun Store.buscarClientes(texto: String, limite: Int = 8): List<Map<String, String>> {
    val q = texto.trim().lowercase()
    val datos = all("clientes").sortedBy { it["nombre"]?.lowercase() }
    if (q.isEmpty()) return datos.take(limite)
    val empieza = datos.filter { it["nombre"]!!.lowercase().startsWith(q) }
    // The it !in empieza check keeps a client that already matched by prefix from appearing twice.
    val contiene = datos.filter { it !in empieza && "${it["nombre"]} ${it["empresa"].orEmpty()}".lowercase().contains(q) }
    return (empieza + contiene).take(limite)
}

/**
 * Matches an existing client by nombre after applying norm to both sides, ignoring case, so 'ana
 * lópez' finds 'Ana López'. When a match exists, or crear is false, nothing is written. Otherwise
 * a client is created with the normalized name plus only the non-blank allowed extras from datos.
 * It returns null only for a blank name, or when there is no match and crear is false.
 */
fun Store.clientePorNombre(nombre: String, crear: Boolean = true, datos: Map<String, String> = emptyMap()): Map<String, String>? {
    val limpio = norm(nombre)
    if (limpio.isEmpty()) return null
    val existente = all("clientes").firstOrNull { norm(it["nombre"]).equals(limpio, ignoreCase = true) }
    if (existente != null || !crear) return existente
    val extra = datos.filter { it.key in listOf("empresa", "ine", "telefono", "correo", "rfc", "datos_fiscales", "notas") && it.value.isNotBlank() }
    return upsert("clientes", linkedMapOf("nombre" to limpio) + extra, "cliente nuevo desde cotización", limpio)
}

/**
 * Validates the rental form, finds or creates the client, and saves the rental. When rid is null,
 * nuevaCotizacion first creates a quote, which is then overwritten with the full form. Checks run
 * in order: both dates must be accepted by C.fecha, the return must not come before the load, dias
 * must be blank or an integer of at least 1, and each percentage must be between 0 and 100
 * inclusive, with blank counting as 0.
 */
fun Store.guardarRenta(rid: String?, cliente: String, d: Map<String, String>): Map<String, String> {
    val carga = C.fecha(d["carga"]) ?: throw IllegalArgumentException("La fecha de carga debe tener el formato AAAA-MM-DD, por ejemplo ${LocalDate.now()}.")
    val devolucion = C.fecha(d["devolucion"]) ?: throw IllegalArgumentException("La fecha de devolución debe tener el formato AAAA-MM-DD.")
    if (devolucion.isBefore(carga)) throw IllegalArgumentException("La devolución no puede ser antes de la carga.")
    val diasRaw = d["dias"].orEmpty().trim()
    // '0', '-2' and 'abc' are all rejected here; an empty value is allowed.
    if (diasRaw.isNotEmpty() && (diasRaw.toIntOrNull() ?: 0) < 1) {
        throw IllegalArgumentException("Los días deben ser un número entero mayor a cero, o déjelo vacío para calcularlos.")
    }
    listOf("descuento_pct" to "El descuento", "isr_pct" to "La retención de ISR", "ivaret_pct" to "La retención de IVA")
        .forEach { (campo, etiqueta) ->
            val valor = num(d[campo])
            if (valor == null || valor < BigDecimal.ZERO || valor > BigDecimal(100)) {
                throw IllegalArgumentException("$etiqueta debe ser un porcentaje entre 0 y 100.")
            }
        }
    // The cliente argument wins; when it is blank, the solicita field is used as the client name.
    val nombreCliente = norm(cliente).ifEmpty { norm(d["solicita"]) }
    if (nombreCliente.isEmpty()) throw IllegalArgumentException("Escriba el cliente.")
    // The !! holds because the name is non-blank and crear defaults to true, so a client is either
    // found or created.
    val cliente = clientePorNombre(
        nombreCliente,
        datos = mapOf(
            "empresa" to d["solicita"].orEmpty(),
            "ine" to d["ine"].orEmpty(),
            "telefono" to d["telefono"].orEmpty(),
            "correo" to d["correo"].orEmpty()
        )
    )!!
    val base = CAMPOS_RENTA.associateWith { (d[it] ?: "").trim() }.toMutableMap()
    // Both dates are rewritten from the parsed values rather than from the raw text.
    base["carga"] = carga.toString()
    base["devolucion"] = devolucion.toString()
    base["cliente_id"] = cliente["id"]!!
    // When the form leaves solicita blank, the client's stored name fills it.
    if (base["solicita"].isNullOrBlank()) base["solicita"] = cliente["nombre"]!!
    val actual = if (rid == null) nuevaCotizacion(
        base["solicita"]!!,
        base["proyecto"]!!,
        base["responsable"]!!,
        base["telefono"]!!,
        base["carga"]!!,
        base["devolucion"]!!
    ) else get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
    // The total comes from the existing record overlaid with the new form values, so fields the
    // form does not carry still reach totales. It is stored as plain text.
    val previa = actual.toMutableMap().apply { putAll(base) }
    base["id"] = actual["id"]!!
    base["total"] = totales(previa).final.toPlainString()
    return upsert("rentas", base, "edición", "datos de ${actual["folio"]}")
}

/**
 * Adds each piece of a package to the rental's lines. A piece whose tipo and ref already appear
 * raises that line's qty; otherwise a new line is appended. Piece tipo defaults to item and qty to
 * 1, so a line at qty 2 plus a piece of 3 becomes 5. A blank or unreadable lineas value on the
 * package adds nothing.
 */
fun Store.agregarPaquete(rid: String, pid: String): Map<String, String> {
    val renta = get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
    val paquete = get("paquetes", pid) ?: throw IllegalArgumentException("El paquete ya no existe.")
    val lineas = lineas(renta).toMutableList()
    val array = try {
        JSONArray(paquete["lineas"].orEmpty().ifBlank { "[]" })
    } catch (e: Exception) { JSONArray() }
    for (i in 0 until array.length()) {
        val pieza = array.getJSONObject(i)
        val tipo = pieza.optString("tipo", "item")
        val ref = pieza.optString("ref")
        val qty = pieza.optInt("qty", 1)
        val indice = lineas.indexOfFirst { it.tipo == tipo && it.ref == ref }
        if (indice >= 0) lineas[indice] = lineas[indice].copy(qty = lineas[indice].qty + qty)
        else lineas.add(Linea(tipo, ref, qty))
    }
    return ponerLineas(rid, lineas)
}

// Cada versión guarda una copia de los datos, la lista y el total de la renta al generar el contrato.
fun Store.versiones(rid: String): List<Map<String, String>> =
    all("versiones").filter { it["renta_id"] == rid }.sortedBy { it["num"]?.toIntOrNull() ?: 0 }

/**
 * Snapshots the rental into a new contract version after checking the required fields:
 * faltantesFormal for the formal format, faltantesContrato otherwise. The fixed list of rental
 * fields, the computed final total and a non-empty formato are stored together as one JSON string
 * in datos. The new version becomes version_vigente only if the rental has none yet.
 */
fun Store.nuevaVersion(rid: String, formato: String = ""): Map<String, String> {
    val r = get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
    // El formato formal exige además al menos una línea en la renta.
    val faltantes = if (formato == "formal") faltantesFormal(r) else faltantesContrato(r)
    if (faltantes.isNotEmpty()) throw IllegalArgumentException("Faltan datos para el contrato: ${faltantes.joinToString(", ")}")
    if (formato == "formal" && lineas(r).isEmpty()) {
        throw IllegalArgumentException("Agregue al menos un artículo o miembro de crew antes de generar el contrato.")
    }
    // Numbering continues from the highest existing number: versions 1 and 2 lead to 3, and a
    // rental with none starts at 1.
    val num = versiones(rid).maxOfOrNull { it["num"]?.toIntOrNull() ?: 0 }?.plus(1) ?: 1
    val datos = JSONObject()
    listOf("carga", "devolucion", "dias", "descuento_pct", "isr_pct", "ivaret_pct", "lineas",
        "responsable", "ine", "recolector", "proyecto", "direccion",
        "telefono", "correo", "solicita", "cliente_id", "director", "director_foto", "notas").forEach { clave ->
        datos.put(clave, r[clave].orEmpty())
    }
    datos.put("final", totales(r).final.toPlainString())
    // esFormal later reads this key back from datos.
    if (formato.isNotEmpty()) datos.put("formato", formato)
    val version = upsert(
        "versiones",
        linkedMapOf("renta_id" to rid, "num" to "$num", "datos" to datos.toString(),
            "firmada" to "", "creado" to C.nowIso()),
        "alta",
        "contrato ${r["folio"]} V$num"
    )
    if (r["version_vigente"].isNullOrBlank()) {
        upsert("rentas", linkedMapOf("id" to rid, "version_vigente" to "$num"), "edición", "versión vigente")
    }
    return version
}

/**
 * Keeps at most one signed version per rental. It clears firmada on every other signed version of
 * the same rental, marks this one with '1', and points the rental's version_vigente at its number.
 */
fun Store.marcarFirmada(vid: String) {
    val version = get("versiones", vid) ?: throw IllegalArgumentException("La versión ya no existe.")
    versiones(version["renta_id"]!!).filter { it["firmada"] == "1" && it["id"] != vid }.forEach {
        upsert("versiones", linkedMapOf("id" to it["id"]!!, "firmada" to ""), "edición", "")
    }
    upsert("versiones", linkedMapOf("id" to vid, "firmada" to "1"), "contrato firmado", "V${version["num"]}")
    upsert("rentas", linkedMapOf("id" to version["renta_id"]!!, "version_vigente" to version["num"]!!), "edición", "versión vigente")
}

/**
 * Only the two dates are required for the formal format; the returned labels are the ones shown in
 * the error message.
 */
fun faltantesFormal(r: Map<String, String>): List<String> =
    listOf("carga" to "fecha de carga", "devolucion" to "fecha de devolución")
        .filter { r[it.first].isNullOrBlank() }.map { it.second }

/**
 * Reads formato from a version's datos JSON; a null version, missing datos or unreadable JSON all
 * give false.
 */
fun esFormal(v: Map<String, String>?): Boolean = try {
    JSONObject(v?.get("datos") ?: "{}").optString("formato") == "formal"
} catch (e: Exception) { false }

/**
 * Required fields for a non-formal contract; each blank one adds its label, in this order.
 */
fun faltantesContrato(r: Map<String, String>): List<String> =
    listOf("responsable" to "responsable del proyecto", "recolector" to "responsable de recolección",
        "proyecto" to "proyecto", "carga" to "fecha de carga", "devolucion" to "fecha de devolución")
        .filter { r[it.first].isNullOrBlank() }.map { it.second }

// ====== Foto visual del artículo ======
fun Store.carpetaFotos(): File = File(dir, "fotos_productos").apply { mkdirs() }

/**
 * Returns the item's photo file only when foto is set and the file exists in the photo folder.
 * File(nombre).name keeps only the last path segment, so a stored 'a/b.jpg' is looked up as
 * 'b.jpg'.
 */
fun Store.fotoItem(item: Map<String, String>?): File? {
    val nombre = item?.get("foto")?.takeIf { s -> s.isNotBlank() } ?: return null
    return File(carpetaFotos(), File(nombre).name).takeIf { f -> f.exists() }
}

/**
 * Stores only the file name, which fotoItem later looks up in carpetaFotos; foto_drive is cleared
 * on every change.
 */
fun Store.ponerFotoItem(id: String, nombreArchivo: String): Map<String, String> =
    upsert("items", linkedMapOf("id" to id, "foto" to nombreArchivo, "foto_drive" to ""), "foto", nombreArchivo)

/**
 * Clears both photo fields on the record; no file is deleted here.
 */
fun Store.quitarFotoItem(id: String): Map<String, String> =
    upsert("items", linkedMapOf("id" to id, "foto" to "", "foto_drive" to ""), "foto quitada", "")

// ====== Checklist de unidades, escaneo y expedientes locales ======
fun Store.esperado(r: Map<String, String>): Map<String, Int> {
    // Sums quantities by ref across the non-crew lines, so two lines for the same item with 2 and
    // 1 give 3.
    val mapa = linkedMapOf<String, Int>()
    // Las líneas de crew no entran al conteo de unidades.
    lineas(r).filter { it.tipo != "crew" }.forEach { mapa[it.ref] = (mapa[it.ref] ?: 0) + it.qty }
    return mapa
}

/**
 * Returns the scans of one rental, optionally of one tipo only, sorted by the fecha string.
 */
fun Store.escaneos(rid: String, tipo: String? = null): List<Map<String, String>> =
    all("escaneos").filter { it["renta_id"] == rid && (tipo == null || it["tipo"] == tipo) }.sortedBy { it["fecha"] }

/**
 * Builds one row per expected item, ordered by folio, with the expected qty and the number of
 * distinct units scanned out and in. The totals cap each row at its expected qty, so 4 forced
 * exits for an item that expects 3 add only 3. Extras are scanned units whose item is not
 * expected. Units scanned out but never in form the not-returned list, and entries with a note or
 * photo form the damage list. The last value is the number of distinct units scanned out.
 */
fun Store.checklist(r: Map<String, String>): Checklist {
    val esp = esperado(r)
    // Cuenta el primer escaneo de cada unidad.
    val salidas = mutableMapOf<String, Map<String, String>>()
    escaneos(r["id"]!!, "salida").forEach { salidas.putIfAbsent(it["unidad_id"]!!, it) }
    val entradas = mutableMapOf<String, Map<String, String>>()
    escaneos(r["id"]!!, "entrada").forEach { entradas.putIfAbsent(it["unidad_id"]!!, it) }
    val filas = esp.entries.sortedBy { get("items", it.key)?.get("folio") ?: "" }.map { (itemId, qty) ->
        FilaCk(itemId, get("items", itemId)?.get("folio") ?: "?", get("items", itemId)?.get("nombre") ?: "?",
            qty, salidas.values.count { it["item_id"] == itemId }, entradas.values.count { it["item_id"] == itemId })
    }
    val unidadesRentadas = esp.keys
    // An entry for a unit that is already counted by its exit is left out, so each unit appears
    // only once among the extras.
    val extras = (salidas.values + entradas.values.filter { it["unidad_id"] !in salidas.keys })
        .filter { it["item_id"] !in unidadesRentadas }
    return Checklist(
        filas,
        esp.values.sum(),
        filas.sumOf { minOf(it.salida, it.qty) },
        filas.sumOf { minOf(it.entrada, it.qty) },
        extras,
        salidas.filterKeys { it !in entradas }.values.toList(),
        entradas.values.filter { !it["nota"].isNullOrBlank() || !it["foto"].isNullOrBlank() },
        salidas.size
    )
}

/**
 * Records one scan of a unit for a rental and returns a ResEscaneo with a status code and a
 * message. Unknown codes and repeats of the same unit and tipo are refused without writing
 * anything. Unless forzar is set, so are units of items not in the rental, entries without a prior
 * exit, and exits beyond the expected quantity. A successful scan writes the scan, a movement and
 * the unit state, then lets estadoPorEscaneo advance the rental.
 */
fun Store.registrarEscaneo(rid: String, codigo: String, tipo: String, manual: Boolean = false,
                           nota: String = "", forzar: Boolean = false): ResEscaneo {
    if (tipo !in listOf("salida", "entrada")) throw IllegalArgumentException("Tipo de escaneo no válido.")
    val r = get("rentas", rid) ?: throw IllegalArgumentException("La renta no existe.")
    // Primero se resuelve la unidad dentro de la renta; si no, por número de serie.
    val u = resolverUnidadEscaneo(rid, codigo, tipo)
        ?: unidadPorSerie(codigo)
        ?: return ResEscaneo("desconocida", "DESCONOCIDO: El código $codigo no corresponde a ninguna unidad ni folio del inventario.", null)
    val item = get("items", u["item_id"])
    // Repeats are checked even when forzar is set, so a unit counts at most once per tipo within a
    // rental.
    val duplicado = escaneos(rid, tipo).firstOrNull { it["unidad_id"] == u["id"] }
    if (duplicado != null) {
        return ResEscaneo(
            "repetida",
            "REPETIDO: La unidad ${u["serie"]} ya estaba marcada en la $tipo (${C.horaLocal(duplicado["fecha"])}).",
            duplicado
        )
    }
    val esp = esperado(r)
    // Con forzar se omiten las validaciones contra la lista de la renta.
    if (!forzar) {
        if (u["item_id"] !in esp.keys) {
            return ResEscaneo("ajena", "AJENO: La unidad ${u["serie"]} (${item?.get("folio")} ${item?.get("nombre")}) no está asignada en la renta ${r["folio"]} V${r["version_vigente"].orEmpty().ifBlank { "-" }}.", null)
        }
        if (tipo != "salida" && escaneos(rid, "salida").none { it["unidad_id"] == u["id"] }) {
            return ResEscaneo("sin_salida", "ENTRADA_SIN_SALIDA: La unidad ${u["serie"]} no tiene salida previa registrada en ${r["folio"]}.", null)
        }
        // Counts the distinct units of this item already scanned out; with 3 expected and 3 out, a
        // fourth exit is refused as excede. The !! below holds because the previous check ensured
        // the item is in esp.
        val salidasItem = escaneos(rid, "salida").filter { it["item_id"] == u["item_id"] }.map { it["unidad_id"] }.toSet().size
        if (tipo == "salida" && salidasItem >= esp[u["item_id"]]!!) {
            return ResEscaneo("excede", "EXCEDE: Ya salieron las ${esp[u["item_id"]]} unidades de ${item?.get("folio")} solicitadas en la renta.", null)
        }
    }
    // The scan stores the rental's current version number, usuario and equipo, and manual as '1'
    // or blank. foto starts empty and is set later by ponerFotoEscaneo.
    val marca = upsert(
        "escaneos",
        linkedMapOf("renta_id" to rid, "version" to r["version_vigente"].orEmpty(), "unidad_id" to u["id"]!!,
            "item_id" to u["item_id"]!!, "serie" to u["serie"]!!, "tipo" to tipo, "fecha" to C.nowIso(),
            "usuario" to usuario, "equipo" to equipo, "manual" to if (manual) "1" else "", "nota" to nota, "foto" to ""),
        "$tipo ${if (manual) "manual" else "escaneada"}", "${u["serie"]} ${r["folio"]}${nota.takeIf { it.isNotBlank() }?.let { " | $it" }.orEmpty()}"
    )
    upsert("movimientos", linkedMapOf("renta_id" to rid, "unidad_id" to u["id"]!!, "tipo" to tipo,
        "fecha" to marca["fecha"]!!, "notas" to if (manual) "manual" else "escaneo"), "movimiento", "${u["serie"]} $tipo")
    // Salida => Fuera (ubicada en el folio de la renta); entrada => Disponible.
    upsert(
        "unidades",
        linkedMapOf("id" to u["id"]!!, "estado" to if (tipo == "salida") "Fuera" else "Disponible",
            "ubicacion" to if (tipo == "salida") r["folio"].orEmpty() else ""),
        "estado de unidad", u["serie"]!!
    )
    // Runs after the unit update, so the checklist it builds already includes this scan.
    val efecto = estadoPorEscaneo(rid)
    return ResEscaneo("ok", "${u["serie"]} marcada en la $tipo.${if (efecto.isNotEmpty()) " $efecto" else ""}", marca)
}

/**
 * Moves the rental state after a scan and returns a message, or an empty string when no rule
 * applies. A complete exit moves Aceptada or Anticipo to Equipo recogido only when recolector is
 * set; otherwise the state stays and the message asks for it. A complete return moves Equipo
 * recogido or En set to Devolución. The exit rule is checked first, and the return rule needs one
 * of its two states, so this function never moves Aceptada straight to Devolución.
 */
fun Store.estadoPorEscaneo(rid: String): String {
    val r = get("rentas", rid) ?: return ""
    val ck = checklist(r)
    val actual = r["estado"]
    return if (ck.salidaCompleta && (actual == "Aceptada" || actual == "Anticipo")) {
        // Sin responsable de recolección el estado no cambia.
        if (r["recolector"].orEmpty().isNotBlank()) {
            upsert("rentas", linkedMapOf("id" to rid, "estado" to "Equipo recogido"), "cambio de estado", "$actual -> Equipo recogido")
            "Salida completa: la renta pasó a Equipo recogido."
        } else "Salida completa. Capture el responsable de recolección para pasar a Equipo recogido."
    } else if (ck.entradaCompleta && (actual == "Equipo recogido" || actual == "En set")) {
        upsert("rentas", linkedMapOf("id" to rid, "estado" to "Devolución"), "cambio de estado", "$actual -> Devolución")
        "Entrada completa: la renta pasó a Devolución (equipo entregado)."
    } else ""
}

/**
 * Creates and returns dir/expedientes/<folio>/<sub>, keeping only letters, digits, '-' and '_'
 * from the folio, so 'R-15/A' becomes 'R-15A'. A rental without a folio uses SIN_FOLIO.
 */
fun Store.carpetaExp(r: Map<String, String>, sub: String): File =
    File(dir, "expedientes/" + (r["folio"] ?: "SIN_FOLIO").filter { it.isLetterOrDigit() || it in "-_" } + "/$sub")
        .apply { mkdirs() }

/**
 * limpio keeps only letters, digits, '-', '_' and '.', so generated photo names carry no path
 * separators; sello gives a second-resolution timestamp in yyyyMMdd_HHmmss form.
 */
private fun limpio(n: String): String = n.filter { it.isLetterOrDigit() || it in "-_." }
private fun sello(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))

/**
 * Attaches a damage note, a photo or both to a scan; a null nota leaves the stored note alone, and
 * a null origen leaves the photo alone. The photo is copied into the rental's Fotos_desperfectos
 * folder under a name built from folio, serial and timestamp, replacing any file of that name. The
 * history detail uses the new note, or the stored one when nota is null.
 */
fun Store.ponerFotoEscaneo(escId: String, origen: File?, nota: String?): Map<String, String> {
    val esc = get("escaneos", escId) ?: throw IllegalArgumentException("El escaneo no existe.")
    val r = get("rentas", esc["renta_id"]) ?: throw IllegalArgumentException("La renta no existe.")
    val f = linkedMapOf("id" to escId)
    if (nota != null) f["nota"] = nota
    if (origen != null) {
        val nombre = limpio("${r["folio"]}_desperfecto_${esc["serie"]}_${sello()}.jpg")
        origen.copyTo(File(carpetaExp(r, "Fotos_desperfectos"), nombre), overwrite = true)
        f["foto"] = nombre
    }
    return upsert("escaneos", f, "desperfecto", "${esc["serie"]}: ${nota ?: esc["nota"].orEmpty()} ${f["foto"].orEmpty()}".trim())
}

/**
 * Copies the signed-contract photo into Contrato_firmado before touching any record, so a failed
 * copy changes nothing. It then marks the version signed and current and saves the file name on
 * it.
 */
fun Store.ponerFotoFirmada(vid: String, origen: File): File {
    val v = get("versiones", vid) ?: throw IllegalArgumentException("La versión ya no existe.")
    val r = get("rentas", v["renta_id"]) ?: throw IllegalArgumentException("La renta no existe.")
    val nombre = limpio("${r["folio"]}_firmado_V${v["num"]}_${sello()}.jpg")
    val dest = File(carpetaExp(r, "Contrato_firmado"), nombre)
    origen.copyTo(dest, overwrite = true)
    // Adjuntar la foto marca la versión como firmada y vigente.
    marcarFirmada(vid)
    upsert("versiones", linkedMapOf("id" to vid, "foto_firmada" to nombre), "foto de contrato firmado", nombre)
    return dest
}

/**
 * Returns null when the rental, the stored name or the file on disk is missing. Through
 * carpetaExp, calling it also creates the rental's folder if it is absent.
 */
fun Store.fotoFirmada(v: Map<String, String>?): File? {
    val r = get("rentas", v?.get("renta_id")) ?: return null
    val nombre = v?.get("foto_firmada")?.takeIf { it.isNotBlank() } ?: return null
    return File(carpetaExp(r, "Contrato_firmado"), nombre).takeIf { it.exists() }
}

/**
 * Same lookup as fotoFirmada, for a scan's damage photo in Fotos_desperfectos.
 */
fun Store.fotoEscaneo(e: Map<String, String>?): File? {
    val r = get("rentas", e?.get("renta_id")) ?: return null
    val nombre = e?.get("foto")?.takeIf { it.isNotBlank() } ?: return null
    return File(carpetaExp(r, "Fotos_desperfectos"), nombre).takeIf { it.exists() }
}

// ====== Foto local del director ======
fun Store.ponerFotoDirector(rid: String, origen: File): File {
    // Copies the director image into the rental's Director folder and stores its name in
    // director_foto; any earlier image file is left on disk.
    val r = get("rentas", rid) ?: throw IllegalArgumentException("La renta no existe.")
    val nombre = limpio("${r["folio"]}_director_${sello()}.jpg")
    val dest = File(carpetaExp(r, "Director"), nombre)
    origen.copyTo(dest, overwrite = true)
    upsert("rentas", linkedMapOf("id" to rid, "director_foto" to nombre), "imagen del director", nombre)
    return dest
}

/**
 * Only clears the field; the detail text records that the file is kept.
 */
fun Store.quitarFotoDirector(rid: String): Map<String, String> =
    upsert("rentas", linkedMapOf("id" to rid, "director_foto" to ""), "imagen del director quitada", "el archivo se conserva")

/**
 * Returns the director file for a rental record only when the name is set and the file exists.
 */
fun Store.fotoDirector(r: Map<String, String>?): File? {
    r ?: return null
    val nombre = r["director_foto"]?.takeIf { it.isNotBlank() } ?: return null
    return File(carpetaExp(r, "Director"), nombre).takeIf { it.exists() }
}

// Archivos locales (nombre y ruta) de fotos de director, contratos firmados y desperfectos.
fun Store.adjuntosHoja(): List<Pair<String, File>> {
    // Each stored name is paired with its expected path whether or not the file exists. Versions
    // and scans whose rental no longer exists are skipped, while rental entries need only
    // director_foto.
    val renta = all("rentas").mapNotNull { r ->
        val nombre = r["director_foto"].orEmpty().takeIf { it.isNotBlank() } ?: return@mapNotNull null
        nombre to File(carpetaExp(r, "Director"), nombre)
    }
    val firmado = all("versiones").mapNotNull { v ->
        val r = get("rentas", v["renta_id"]) ?: return@mapNotNull null
        val nombre = v["foto_firmada"].orEmpty().takeIf { it.isNotBlank() } ?: return@mapNotNull null
        nombre to File(carpetaExp(r, "Contrato_firmado"), nombre)
    }
    val desperfecto = all("escaneos").mapNotNull { e ->
        val r = get("rentas", e["renta_id"]) ?: return@mapNotNull null
        val nombre = e["foto"].orEmpty().takeIf { it.isNotBlank() } ?: return@mapNotNull null
        nombre to File(carpetaExp(r, "Fotos_desperfectos"), nombre)
    }
    return renta + firmado + desperfecto
}

// ====== Resumen de checklist ======
fun Store.textoChecklist(ck: Checklist): String {
    // The counts always appear. Serials not yet returned are added only once some entry has been
    // scanned, up to 12; out-of-contract serials up to 12; and damage notes up to 8, separated by
    // semicolons.
    var out = "Escaneo de salida: ${ck.salida} de ${ck.total} unidades. Escaneo de entrada: ${ck.entrada} de ${ck.total}."
    if (ck.noDevueltas.isNotEmpty() && ck.entrada > 0) {
        out += " Sin regresar: ${ck.noDevueltas.take(12).joinToString { it["serie"].orEmpty() }}."
    }
    if (ck.extras.isNotEmpty()) {
        out += " Fuera del contrato: ${ck.extras.take(12).joinToString { it["serie"].orEmpty() }}."
    }
    // Entries that have only a photo are in ck.danos but left out here, since the summary shows
    // notes.
    val danos = ck.danos.filter { !it["nota"].isNullOrBlank() }
    if (danos.isNotEmpty()) {
        out += " Desperfectos: ${danos.take(8).joinToString("; ") { "${it["serie"]}: ${it["nota"]}" }}."
    }
    return out
}
