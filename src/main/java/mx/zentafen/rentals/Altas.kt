/*
 * Creates rental categories, catalog articles with one row per physical unit, and quotations whose
 * lines are stored as a JSON array inside the rental record. Every write goes through upsert with
 * an action label and a short description. Article and quotation numbers come from siguiente,
 * which looks at both the reserved rows in "folios" and the numbers already inside existing folio
 * strings. A folio row is written before the record it numbers. Each time the lines change,
 * totales recomputes the stored "total": it multiplies the line sum by the days, then applies the
 * discount, a fixed 16% IVA and the two withholdings.
 */
package mx.zentafen.rentals

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

// Altas: categorías, artículos con sus unidades y cotizaciones con sus líneas.
// Las líneas se guardan como JSON compacto en el campo `lineas` de la renta.

private fun parseMoney(s: String?): BigDecimal =
    s?.trim()?.replace(",", "")?.replace("$", "")?.toBigDecimalOrNull() ?: BigDecimal.ZERO

private fun roundMoney(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)

/**
 * A missing or non-numeric "orden" sorts as 99, so such categories go last, and equal orders fall
 * back to alphabetical by name.
 */
fun Store.categoriasOrden(): List<Map<String, String>> =
    all("categorias").sortedWith(
        compareBy({ it["orden"]?.toIntOrNull() ?: 99 }, { it["nombre"] })
    )

/**
 * An unknown or null id yields a synthetic "General" category with prefix GEN, so callers always
 * get a prefix to show.
 */
fun Store.categoria(id: String?): Map<String, String> =
    get("categorias", id) ?: linkedMapOf(
        "prefijo" to "GEN", "nombre" to "General", "icono" to "", "orden" to "99"
    )

@Throws(IOException::class)
fun Store.guardarCategoria(
    nombre: String, prefijo: String, orden: String = "", id: String? = null
): Map<String, String> {
    val n = nombre.trim()
    // Decomposing first turns accented letters into a base letter plus a mark, and the mark is
    // then dropped along with any non-ASCII or punctuation, so "Ñu" becomes "NU".
    val p = Normalizer.normalize(prefijo, Normalizer.Form.NFD)
        .filter { it.isLetterOrDigit() && it.code < 128 }
        .uppercase()
    require(n.isNotEmpty()) { "La categoría necesita un nombre." }
    require(p.length in 2..4) { "El prefijo debe tener de 2 a 4 letras o números, por ejemplo AUD para Audio." }
    // The name and the prefix must be unique ignoring case; skipping the record whose id is being
    // edited lets an edit keep its own name and prefix.
    for (c in all("categorias")) {
        if (c["id"] == id) continue
        if (c["nombre"]!!.trim().equals(n, true)) throw IllegalArgumentException("Ya existe la categoría ${c["nombre"]}.")
        if (c["prefijo"]!!.equals(p, true)) throw IllegalArgumentException("El prefijo $p ya lo usa la categoría ${c["nombre"]}.")
    }
    val c = id?.let { get("categorias", it) }
    // An explicit order wins, then the stored one; otherwise a new category takes the current
    // count, so with 5 categories it gets order 5.
    val o = orden.trim().toIntOrNull() ?: c?.get("orden")?.toIntOrNull() ?: all("categorias").size
    return upsert(
        "categorias",
        linkedMapOf(
            "nombre" to n, "prefijo" to p,
            "icono" to (c?.get("icono")?.takeIf(String::isNotBlank) ?: "generico"),
            "orden" to o.toString()
        ).also {
            if (id != null) it["id"] = id
        },
        if (id == null) "alta" else "edición", "categoría $n"
    )
}

/**
 * Returns one more than the highest number seen for the series, whether in "folios" rows or after
 * the last dash of a legacy folio; with rows 3 and 7 and legacy "AUD-009" it returns 10, and with
 * nothing it returns 1.
 */
private fun Store.siguiente(serie: String, folios: List<String>): Int {
    val conservados = all("folios").filter { it["serie"] == serie }.mapNotNull { it["numero"]?.toIntOrNull() }
    val legados = folios.mapNotNull { it.substringAfterLast("-").toIntOrNull() }
    return ((conservados + legados).maxOrNull() ?: 0) + 1
}

fun Store.altaItem(
    categoriaId: String, nombre: String, cantidad: String, precio: String, descripcion: String = ""
): Map<String, String> {
    require(nombre.isNotBlank()) { "Escriba el nombre del artículo." }
    val c = get("categorias", categoriaId) ?: throw IllegalArgumentException("Elija una categoría válida.")
    // A blank quantity means one unit, and anything that is not an integer from 1 to 500 is
    // rejected.
    val n = cantidad.trim().ifBlank { "1" }.toIntOrNull()
        ?: throw IllegalArgumentException("La cantidad debe ser un número entero entre 1 y 500.")
    require(n in 1..500) { "La cantidad debe ser un número entero entre 1 y 500." }
    if (precio.isNotBlank()) require(precio.trim().replace(",", "").replace("$", "").toBigDecimalOrNull() != null) {
        "El precio por día debe ser un número, por ejemplo 350.00."
    }
    val p = c["prefijo"]!!
    val id = C.newId()
    val serie = "ITEM:$p"
    // Only folios that start with this category's prefix count, so each prefix keeps its own
    // sequence.
    val numero = siguiente(serie, all("items").map { it["folio"] ?: "" }.filter { it.startsWith("$p-") })
    upsert("folios", linkedMapOf(
        "serie" to serie, "numero" to numero.toString(),
        "ref_id" to id, "equipo" to equipo
    ), "folio", "ITEM:$p $numero")
    // The number is padded to three digits, so 10 under AUD gives "AUD-010", and its units become
    // "CMR-AUD-010-01", "CMR-AUD-010-02" and so on.
    val folio = "$p-" + numero.toString().padStart(3, '0')
    val item = upsert("items", linkedMapOf(
        "id" to id, "folio" to folio, "categoria_id" to categoriaId,
        "nombre" to nombre.trim(), "descripcion" to descripcion.trim(),
        "precio_dia" to roundMoney(parseMoney(precio)).toPlainString(),
        "estado" to "Disponible"
    ), "alta", "$folio ${nombre.trim()}")
    // Each unit is a separate row linked by item_id.
    for (i in 1..n) {
        upsert("unidades", linkedMapOf(
            "item_id" to id,
            "serie" to "CMR-$folio-${i.toString().padStart(2, '0')}",
            "estado" to "Disponible"
        ), "alta", folio)
    }
    return item
}

fun Store.editarItem(
    id: String, categoriaId: String, nombre: String, precio: String, descripcion: String
): Map<String, String> {
    require(nombre.isNotBlank()) { "Escriba el nombre del artículo." }
    get("categorias", categoriaId) ?: throw IllegalArgumentException("Elija una categoría válida.")
    if (precio.isNotBlank()) require(precio.trim().replace(",", "").replace("$", "").toBigDecimalOrNull() != null) {
        "El precio por día debe ser un número, por ejemplo 350.00."
    }
    // Only these fields are sent, so a change of category does not rename the folio or the units.
    return upsert("items", linkedMapOf(
        "id" to id, "categoria_id" to categoriaId, "nombre" to nombre.trim(),
        "precio_dia" to roundMoney(parseMoney(precio)).toPlainString(), "descripcion" to descripcion.trim()
    ), "edición", nombre.trim())
}

fun Store.precioItem(item: Map<String, String>?): BigDecimal {
    if (item == null) return BigDecimal.ZERO
    var v = parseMoney(item["precio_dia"])
    // A stored daily price wins; only when it is zero and a rental percentage is set is the price
    // derived, e.g. replacement cost 5000 at 7 gives 350.00.
    if (v.signum() == 0 && parseMoney(item["pct_renta"]).signum() != 0) {
        v = parseMoney(item["costo_reposicion"]).multiply(parseMoney(item["pct_renta"]))
            .divide(BigDecimal(100))
    }
    return roundMoney(v)
}

/**
 * Crew lines are priced from the crew record's daily rate; every other type is looked up as an
 * item.
 */
fun Store.precioLinea(l: Linea): BigDecimal =
    if (l.tipo == "crew") roundMoney(parseMoney(get("crew", l.ref)?.get("tarifa_dia")))
    else precioItem(get("items", l.ref))

fun Store.totales(r: Map<String, String>): Totales {
    var sub = BigDecimal.ZERO
    for (l in lineas(r)) sub = sub.add(precioLinea(l).multiply(BigDecimal(l.qty)))
    sub = roundMoney(sub)
    val carga = C.fecha(r["carga"])
    val devolucion = C.fecha(r["devolucion"])
    // A stored "dias" overrides the dates; otherwise the day count between loading and return is
    // used with a minimum of 1, so a same-day rental counts as one day.
    val dias = r["dias"]?.toIntOrNull()
        ?: if (carga != null && devolucion != null) maxOf(1, ChronoUnit.DAYS.between(carga, devolucion).toInt()) else 1
    val periodo = roundMoney(sub.multiply(BigDecimal(dias)))
    // Worked example: subtotal 700 for 3 days gives a period of 2100, 10% discount 210, base 1890,
    // IVA 302.40, ISR at 1.25 is 23.625 rounded to 23.63, and with no IVA withholding the final is
    // 2168.77.
    val desc = roundMoney(periodo.multiply(parseMoney(r["descuento_pct"])).divide(BigDecimal(100)))
    val base = periodo.subtract(desc)
    val iva = roundMoney(base.multiply(BigDecimal("0.16")))
    val isr = roundMoney(base.multiply(parseMoney(r["isr_pct"])).divide(BigDecimal(100)))
    val ivaRet = roundMoney(base.multiply(parseMoney(r["ivaret_pct"])).divide(BigDecimal(100)))
    val fin = roundMoney(base.add(iva).subtract(isr).subtract(ivaRet))
    return Totales(sub, dias, periodo, desc, base, iva, isr, ivaRet, fin)
}

fun Store.nuevaCotizacion(
    solicita: String, proyecto: String, responsable: String, telefono: String,
    carga: String, devolucion: String
): Map<String, String> {
    require(solicita.isNotBlank()) { "Escriba quién solicita la cotización." }
    val c = C.fecha(carga)
        ?: throw IllegalArgumentException("La fecha de carga debe tener el formato AAAA-MM-DD, por ejemplo ${LocalDate.now()}.")
    val d = C.fecha(devolucion)
        ?: throw IllegalArgumentException("La fecha de devolución debe tener el formato AAAA-MM-DD.")
    // Return on the same day as loading is allowed; only an earlier date fails.
    if (d.isBefore(c)) throw IllegalArgumentException("La devolución no puede ser antes de la carga.")
    val id = C.newId()
    // Quotation numbers form a single "RENTA" series across all rentals, padded to four digits, so
    // number 10 gives "CMR-0010".
    val numero = siguiente("RENTA", all("rentas").map { it["folio"] ?: "" })
    upsert("folios", linkedMapOf(
        "serie" to "RENTA", "numero" to numero.toString(),
        "ref_id" to id, "equipo" to equipo
    ), "folio", "RENTA $numero")
    val folio = "CMR-" + numero.toString().padStart(4, '0')
    // A new quotation starts with no lines and a total of 0.00; the state is the first entry of
    // C.ESTADOS.
    return upsert("rentas", linkedMapOf(
        "id" to id, "folio" to folio, "estado" to C.ESTADOS[0],
        "solicita" to solicita.trim(), "proyecto" to proyecto.trim(),
        "responsable" to responsable.trim(), "telefono" to telefono.trim(),
        "carga" to c.toString(), "devolucion" to d.toString(), "lineas" to "[]",
        "creado" to C.nowIso(), "enviada" to LocalDate.now().toString(), "total" to "0.00"
    ), "alta", "cotización $folio")
}

fun Store.ponerLineas(rid: String, ls: List<Linea>): Map<String, String> {
    val r = get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
    val ja = JSONArray()
    // Lines with zero or negative quantity are dropped here, which is how a line can be cleared.
    for (l in ls.filter { it.qty > 0 }) {
        ja.put(JSONObject().put("tipo", l.tipo).put("ref", l.ref).put("qty", l.qty))
    }
    // totales reads the lines from the map, so it is given a copy that already holds the new JSON;
    // the stored record still has the old lines.
    val nuevo = LinkedHashMap(r).also { it["lineas"] = ja.toString() }
    return upsert("rentas", linkedMapOf(
        "id" to rid, "lineas" to ja.toString(), "total" to totales(nuevo).final.toPlainString()
    ), "edición", "partidas")
}

fun Store.agregarLinea(rid: String, tipo: String, ref: String, qty: Int): Map<String, String> {
    val r = get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
    require(qty >= 1) { "La cantidad debe ser al menos 1." }
    // The stock check adds what the quotation already holds for this ref to the request, so with 4
    // units and 3 already quoted, asking for 2 fails.
    if (tipo == "item") {
        val stock = cantidad(ref)
        if (stock <= 0) throw IllegalArgumentException("Este artículo no tiene unidades activas.")
        val acumulado = lineas(r).filter { it.ref == ref }.sumOf { it.qty }
        if (acumulado + qty > stock) throw IllegalArgumentException("Sólo hay $stock unidades de este artículo.")
    }
    val ls = lineas(r).toMutableList()
    val idx = ls.indexOfFirst { it.tipo == tipo && it.ref == ref }
    // A repeated type and ref merges into the existing line; crew lines always stay at quantity 1.
    if (idx >= 0) ls[idx] = ls[idx].copy(qty = if (tipo == "crew") 1 else ls[idx].qty + qty)
    else ls += Linea(tipo, ref, if (tipo == "crew") 1 else qty)
    return ponerLineas(rid, ls)
}

fun Store.quitarLinea(rid: String, idx: Int): Map<String, String> {
    val ls = lineas(get("rentas", rid)!!).toMutableList()
    // An index out of range leaves the lines as they are, but they are still written back and the
    // total is recalculated.
    if (idx in ls.indices) ls.removeAt(idx)
    return ponerLineas(rid, ls)
}
