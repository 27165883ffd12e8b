package mx.zentafen.rentals

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tries the raw code as a serial first, then without an "INV:"/"inv:" prefix, and only then treats
 * it as an item id or folio and picks one of that item's units.
 */
fun Store.resolverUnidadEscaneo(rid: String, codigo: String, tipo: String): Map<String, String>? {
    val directa = unidadPorSerie(codigo)
    if (directa != null) return directa

    // Only the exact "INV:" and "inv:" prefixes are stripped; mixed case such as "Inv:" is kept.
    val limpio = codigo.trim().removePrefix("INV:").removePrefix("inv:").trim()
    if (limpio.isEmpty()) return null
    unidadPorSerie(limpio)?.let { return it }

    val item = all("items").firstOrNull {
        it["id"].equals(limpio, true) || it["folio"].equals(limpio, true)
    } ?: return null
    val activas = all("unidades")
        .filter { it["item_id"].equals(item["id"], true) }
        .sortedBy { it["num"]?.toIntOrNull() ?: 0 }
    if (activas.isEmpty()) return null

    // Serials are uppercased on both sides so matching ignores case.
    val seriesYaLeidas = escaneos(rid, "salida").mapNotNull { it["serie"]?.uppercase() }.toSet()
    return if (tipo == "salida") {
        // Prefers the lowest-numbered unit not yet scanned out for this rental. If every unit was
        // already read, it still returns the first one rather than null.
        activas.firstOrNull { (it["serie"] ?: "").uppercase() !in seriesYaLeidas } ?: activas.first()
    } else {
        val seriesYaEnvueltas = escaneos(rid, "entrada").mapNotNull { it["serie"]?.uppercase() }.toSet()
        // For returns, prefers a unit that went out and has not come back. Next comes any unit not
        // yet returned, and last the first unit.
        activas.firstOrNull { (it["serie"] ?: "").uppercase() in seriesYaLeidas && (it["serie"] ?: "").uppercase() !in seriesYaEnvueltas }
            ?: activas.firstOrNull { (it["serie"] ?: "").uppercase() !in seriesYaEnvueltas }
            ?: activas.first()
    }
}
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
    val limpio = codigo.trim()
    if (limpio.isEmpty()) return null
    
    // 1. Si es un código de unidad/serial, encontrar su modelo directamente
    val unidades = unidadPorSerie(limpio)
    if (unidades != null) {
        get("items", unidades["item_id"])?.let { return it }
    }
    
    // Prefixes are stripped in a fixed order; mixed-case variants stay in the code.
    val limpio2 = limpio.removePrefix("INV:").removePrefix("inv:").removePrefix("ITEM:").removePrefix("item:").trim()
    if (limpio2.isEmpty()) return null
    
    // 2. Volver a buscar por serial con el código recortado
    val unidades2 = unidadPorSerie(limpio2)
    if (unidades2 != null) {
        get("items", unidades2["item_id"])?.let { return it }
    }
    
    // 3. Extraer ID de item de un código con formato CMR-XXX-000-N
    val matchCom = Regex("^CMR-([A-Za-z]{3}-\\d{3})-\\d+$", RegexOption.IGNORE_CASE).matchEntire(limpio2)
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
        it["id"].equals(limpio2, ignoreCase = true) || 
        it["folio"].equals(limpio2, ignoreCase = true) || 
        it["codigo_barras"].equals(limpio2, ignoreCase = true) 
    }
}

/** Lee las líneas de un paquete desde `lineas` o, si no hay ninguna, desde `items_json`. */
fun Store.lineasPaquete(paq: Map<String, String>): MutableList<MutableMap<String, String>> {
    val lista = mutableListOf<MutableMap<String, String>>()
    val elLineas = paq["lineas"] ?: ""
    if (elLineas.isNotBlank() && elLineas.trim().startsWith("[")) {
        try {
            val arr = JSONArray(elLineas)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // In "lineas", "ref" wins over "item_id" and "qty" over "cantidad". The fallback
                // format below reverses both preferences.
                val ref = obj.optString("ref", obj.optString("item_id", "")).trim()
                val qty = obj.optInt("qty", obj.optInt("cantidad", 1)).coerceAtLeast(1)
                if (ref.isNotEmpty()) {
                    lista.add(linkedMapOf("tipo" to "item", "ref" to ref, "qty" to qty.toString()))
                }
            }
        } catch (ignored: Throwable) {}
    }
    // "items_json" is read only when "lineas" produced no usable line.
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
    // Lines with a blank ref or a missing, non-numeric or non-positive qty are dropped before
    // pricing and saving.
    val cleanLines = lineas.filter { !it["ref"].isNullOrBlank() && (it["qty"]?.toIntOrNull() ?: 0) > 0 }
    val jsonLineas = JSONArray()
    val jsonItems = JSONArray()
    var subtotal = 0
    for (l in cleanLines) {
        val ref = l["ref"]!!.trim()
        val qty = (l["qty"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val it = get("items", ref)
        // Refs with no matching item still get saved but add 0 to the subtotal.
        val precioDia = if (it != null) precioItem(it) else 0
        subtotal += precioDia * qty
        
        // Formato "lineas"
        jsonLineas.put(JSONObject().put("tipo", "item").put("ref", ref).put("qty", qty))
        // Formato "items_json"
        jsonItems.put(JSONObject().put("item_id", ref).put("cantidad", qty))
    }
    
    // The discount is kept within 0..90, so a package is never free through the percentage alone.
    val pctClamped = descuentoPct.coerceIn(0, 90)
    // Example: subtotal 1500 at 10% gives rint(1350.0) = 1350. Math.rint rounds halves to even, so
    // 2.5 becomes 2.
    val precioDiaCalculado = Math.rint(subtotal * (1.0 - (pctClamped / 100.0))).toInt()
    // A manual price is used only when it is positive; otherwise the discounted subtotal applies.
    val precioFinal = if (precioManual != null && precioManual > 0) precioManual else precioDiaCalculado
    
    val id = if (!paqId.isNullOrBlank()) {
        paqId.trim()
    } else {
        val nums = all("paquetes").mapNotNull { it["id"]?.removePrefix("PAQ-")?.toIntOrNull() }
        // With no numeric "PAQ-" ids the first package is PAQ-006. With PAQ-007 and PAQ-012
        // present, the next is PAQ-013. Above 999 the width grows, e.g. PAQ-1000.
        val nxt = (nums.maxOrNull() ?: 5) + 1
        "PAQ-" + "%03d".format(nxt)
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
    val totalUnidades = cleanLines.sumOf { it["qty"]?.toIntOrNull() ?: 0 }
    return upsert("paquetes", m, "paquete por escaneo", id + " " + m["nombre"] + " (" + totalUnidades + " uds)")
}

/** Resuelve el código escaneado (serial o etiqueta de código de barras) y agrega o incrementa el equipo en el paquete de forma operativa. */
fun Store.escanearEnPaquete(paqId: String, codigo: String): ResPaqueteEscaneo {
    val paq = get("paquetes", paqId) ?: throw IllegalArgumentException("El paquete $paqId no existe.")
    val item = resolverItemEscaneo(codigo)
    
    if (item == null) {
        return ResPaqueteEscaneo(
            ok = false,
            accion = "desconocido",
            paqueteId = paqId,
            itemId = "",
            itemFolio = "",
            itemNombre = "",
            cantidadActual = 0,
            totalLineas = 0,
            unidadesTotales = 0,
            precioDia = 0,
            mensaje = "DESCONOCIDO: El código ${codigo.trim()} no corresponde a ningún equipo ni serie del inventario."
        )
    }
    
    val itemId = item["id"]!!
    val itemFolio = item["folio"].takeIf { !it.isNullOrBlank() } ?: itemId
    val itemNombre = item["nombre"] ?: ""
    // Stock is treated as at least 1, so an item with no units can still be added once.
    val stockTotal = cantidad(itemId).coerceAtLeast(1)
    
    val lineas = lineasPaquete(paq)
    val idx = lineas.indexOfFirst { it["ref"].equals(itemId, ignoreCase = true) }
    
    var accion: String
    var cantidadActual: Int
    if (idx >= 0) {
        val cActual = lineas[idx]["qty"]?.toIntOrNull() ?: 1
        // On this path the package is not saved; the clamped qty only feeds the returned counts.
        if (cActual >= stockTotal) {
            lineas[idx]["qty"] = stockTotal.toString()
            val unidadesTotales = lineas.sumOf { it["qty"]?.toIntOrNull() ?: 0 }
            // The price reported here is the stored one, since nothing was recalculated.
            val precioDia = paq["precio_dia"]?.toDoubleOrNull()?.toInt() ?: 0
            return ResPaqueteEscaneo(
                ok = false,
                accion = "limite_stock",
                paqueteId = paqId,
                itemId = itemId,
                itemFolio = itemFolio,
                itemNombre = itemNombre,
                cantidadActual = stockTotal,
                totalLineas = lineas.size,
                unidadesTotales = unidadesTotales,
                precioDia = precioDia,
                mensaje = "LÍMITE DE STOCK: [$itemFolio] $itemNombre solo tiene $stockTotal unidad(es) en inventario."
            )
        }
        
        accion = "incrementado"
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
    // Passing null for the manual price means the saved price is always the one recomputed from
    // the lines.
    val paqGuardado = guardarPaqueteOperativo(paqId, pNombre, pDesc, descuento, lineas, null)
    
    val unidadesTotalesFinal = lineas.sumOf { it["qty"]?.toIntOrNull() ?: 0 }
    val precioDiaFinal = paqGuardado["precio_dia"]?.toDoubleOrNull()?.toInt() ?: 0
    val accionMsg = if (accion == "agregado") "Equipo agregado al paquete" else "Cantidad incrementada en paquete"
    
    return ResPaqueteEscaneo(
        ok = true,
        accion = accion,
        paqueteId = paqId,
        itemId = itemId,
        itemFolio = itemFolio,
        itemNombre = itemNombre,
        cantidadActual = cantidadActual,
        totalLineas = lineas.size,
        unidadesTotales = unidadesTotalesFinal,
        precioDia = precioDiaFinal,
        mensaje = "$accionMsg $paqId: $itemFolio $itemNombre (Cantidad: $cantidadActual · Total unidades en paquete: $unidadesTotalesFinal)."
    )
}

/** Permite modificar la cantidad de un equipo específico dentro del paquete (borrando si llega a 0). */
fun Store.cambiarCantidadEnPaquete(paqId: String, itemId: String, nuevaCantidad: Int): Map<String, String>? {
    val paq = get("paquetes", paqId) ?: return null
    val lineas = lineasPaquete(paq)
    val idx = lineas.indexOfFirst { it["ref"].equals(itemId, ignoreCase = true) }
    
    val stockTotal = cantidad(itemId).coerceAtLeast(1)
    // Only the upper bound is clamped; zero or a negative value removes the line.
    val clamped = nuevaCantidad.coerceAtMost(stockTotal)

    if (clamped <= 0) {
        if (idx >= 0) lineas.removeAt(idx)
    } else {
        if (idx >= 0) {
            lineas[idx]["qty"] = clamped.toString()
        } else {
            // A missing item is added as a new line with the requested quantity.
            lineas.add(linkedMapOf("tipo" to "item", "ref" to itemId, "qty" to clamped.toString()))
        }
    }
    val descuento = paq["descuento_pct"]?.toDoubleOrNull()?.toInt() ?: 10
    val pNombre = paq["nombre"] ?: ""
    val pDesc = paq["descripcion"] ?: ""
    return guardarPaqueteOperativo(paqId, pNombre, pDesc, descuento, lineas, null)
}

/** Regresa las rentas activas ordenadas por prioridad de estado y luego por fecha de carga. */
fun Store.rentasActivasOperativas(): List<Map<String, String>> {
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
    return all("rentas")
        .filter { it["estado"] !in setOf("Cerrada", "Cancelada") }
        .sortedWith(compareBy({ prioridad[it["estado"]] ?: 99 }, { it["carga"] ?: "" }))
}

/** Reporta alertas de checklist (faltantes, adicionales, devoluciones incompletas) de forma legible para UI. */
fun Store.alertasFormalesChecklist(r: Map<String, String>, tipo: String): List<String> {
    val res = checklist(r)
    val msg = mutableListOf<String>()
    if (tipo == "salida") {
        val pend = res.filas.filter { it.salida < it.qty }
        if (pend.isNotEmpty()) {
            // The pending count is total units minus units already out, not the number of pending
            // rows.
            msg += "PENDIENTES DE ENTREGA (${res.total - res.salida}): " + pend.joinToString(", ") { "${it.folio} (${it.salida}/${it.qty})" }
        } else if (res.total > 0) {
            msg += "ENTREGA COMPLETA: Se registraron las ${res.total} unidades solicitadas en la renta."
        }
    } else {
        if (res.noDevueltas.isNotEmpty()) {
            msg += "FALTANTES (${res.noDevueltas.size}): " + res.noDevueltas.joinToString(", ") { it["serie"] ?: "" }
        } else if (res.salida > 0 && res.entrada >= res.salida) {
            msg += "RECEPCIÓN COMPLETA: Se recibieron todas las unidades que salieron a campo."
        } else if (res.salida == 0) {
            msg += "SIN SALIDA PREVIA: Esta renta aún no registra unidades de salida (Check-out)."
        }
    }
    // Foreign units are reported for both check-out and return.
    if (res.extras.isNotEmpty()) msg += "AJENO (${res.extras.size}): " + res.extras.joinToString(", ") { it["serie"] ?: "" }
    return msg
}
