/*
 * Builds the rental PDFs (quote, classic and formal contracts, inventory and unit labels) from
 * records read through Store, and writes them into dir. Each xxxBytes method appends flowable
 * blocks (paragraphs, tables, spacers, images) in reading order and hands the list to a Documento
 * made by doc, which also receives the shared fonts F, the logo and a footer closure from pie.
 * Labels instead draw directly on a Lienzo. The wrapper methods load and check the record and
 * throw IllegalArgumentException with a user-facing message when something is missing; they then
 * pass the bytes to guardar. Fonts, logo and icons load lazily, once per instance, through the
 * recurso callback.
 */
package mx.zentafen.rentals

import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TreeMap

/**
 * Genera los PDF de cotización, contratos, inventario y etiquetas en hoja carta,
 * con pie de página en cada documento.
 */
class Pdfs(
    private val store: Store,
    private val dir: File,
    private val recurso: (String) -> ByteArray,
) {

    /**
     * Style font parameters refer to fonts by these keys ("Man", "ManB", "MonoB" and so on). pie
     * and etiquetasBytes measure text through F[...]!!, so renaming or dropping a key here would
     * make those lookups throw NullPointerException.
     */
    private val F: Map<String, Fuente> by lazy {
        mapOf(
            "Man" to Fuente("Man", recurso("Manrope-400.ttf")),
            "ManSB" to Fuente("ManSB", recurso("Manrope-600.ttf")),
            "ManB" to Fuente("ManB", recurso("Manrope-800.ttf")),
            "Mono" to Fuente("Mono", recurso("IBMPlexMono-Regular.ttf")),
            "MonoB" to Fuente("MonoB", recurso("IBMPlexMono-SemiBold.ttf")),
        )
    }
    // logo_negro.gray: ancho y alto como enteros de 4 bytes, seguidos de los bytes de gris
    private val LOGO: Pair<IntArray, ByteArray> by lazy {
        // The first 8 bytes are read as two 4-byte integers in ByteBuffer's default big-endian
        // order. A resource shorter than 8 bytes makes getInt throw.
        val bs = recurso("logo_negro.gray")
        val b = ByteBuffer.wrap(bs)
        // Page layouts pass only the dimension pair to Logo, while doc and the label Lienzo
        // receive the whole pair.
        Pair(intArrayOf(b.getInt(0), b.getInt(4)), bs.copyOfRange(8, bs.size))
    }
    /**
     * Gray level used for secondary text: the footer, the labels of the data box, the director
     * caption and the header details.
     */
    private val GRIS = 0.26666668f
    /**
     * Usable width shared by the quote and the classic contract. Their column fractions multiply
     * it so that each row sums back to this value, e.g. 0.45 + 0.55 in the quote header and 0.25 ×
     * 4 in the data box.
     */
    private val anchoUtil = 509.95276f

    /** Matrices de bits de los íconos por nombre, leídas de iconos_bn.json; vacío si no se pueden leer. */
    private val ICONOS: Map<String, List<String>> by lazy {
        // Each value is a list of strings, one per pixel row, where '1' marks a filled cell. Any
        // failure while reading or parsing the resource yields an empty map; iconoCategoria then
        // always answers "generico" and dibujarIcono draws nothing.
        try {
            val obj = JSONObject(String(recurso("iconos_bn.json"), Charsets.UTF_8))
            obj.keys().asSequence().associateWith { k ->
                val arr = obj.getJSONArray(k)
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Four terms printed in the classic contract's terms section as "n. Title: body".
     */
    private val TERMINOS = listOf(
        Pair("Limpieza", "El equipo se entrega limpio y en condiciones óptimas de funcionamiento. El Arrendatario se obliga a devolverlo en las mismas condiciones de limpieza. Cargos adicionales se pueden aplicar por limpieza extraordinaria."),
        Pair("Daños y Pérdidas", "Cualquier daño, mal funcionamiento o pérdida del equipo ocurrido durante el periodo de renta será responsabilidad del Arrendatario. El costo de reparación o reposición será cubierto por el Arrendatario. Si el daño afecta parcialmente la funcionalidad, se cubrirá el costo de la reparación. Si el daño impide totalmente la funcionalidad del equipo o este se pierde, se deberá cubrir el costo total de reposición del mismo a valor de mercado actual."),
        Pair("Uso Adecuado", "El Arrendatario se compromete a utilizar el equipo de manera adecuada, siguiendo las especificaciones técnicas y de seguridad, y únicamente para los fines del proyecto declarado."),
        Pair("Identificación", "El Arrendatario ha entregado su Identificación Oficial del Productor o del Responsable del Proyecto."),
    )

    /**
     * Blank underline printed where a value is to be written by hand; v() falls back to it for
     * empty fields.
     */
    private val lineaVacia = "______________________________"

    /**
     * Clauses of the formal contract, printed in this order after FORMA DE PAGO. The null body
     * marks the clause whose text comes from the rental's notas field instead of a fixed text.
     */
    private val CLAUSULAS_FORMAL = listOf(
        Pair("ENTREGA Y DEVOLUCIÓN", "El equipo será recogido y devuelto en las instalaciones de EL ARRENDADOR en las fechas señaladas. Ambas partes revisarán el equipo a la salida y a la entrada, y harán constar por escrito cualquier desperfecto."),
        Pair("USO Y CUIDADO", "EL ARRENDATARIO usará el equipo únicamente para el proyecto declarado, conforme a sus especificaciones técnicas y de seguridad, y no podrá subarrendarlo, prestarlo ni trasladarlo a un lugar distinto sin autorización por escrito de EL ARRENDADOR."),
        Pair("DAÑOS Y PÉRDIDAS", "EL ARRENDATARIO responderá por cualquier daño, falla por mal uso, robo o pérdida del equipo durante la vigencia del contrato. Si el daño es parcial cubrirá el costo de la reparación; si el equipo queda inservible o se pierde, cubrirá su valor de reposición a precio de mercado."),
        Pair("LIMPIEZA", "El equipo se entrega limpio y en condiciones óptimas de funcionamiento, y deberá devolverse en las mismas condiciones. La limpieza extraordinaria podrá cobrarse por separado."),
        Pair("RETRASO EN LA DEVOLUCIÓN", "Cada día de retraso en la devolución se cobrará conforme al costo por día pactado en este contrato, sin perjuicio de las demás responsabilidades de EL ARRENDATARIO."),
        Pair("CANCELACIÓN", "En caso de cancelación por parte de EL ARRENDATARIO, se aplicará lo siguiente: $lineaVacia."),
        Pair("CONDICIONES PARTICULARES", null),
        Pair("JURISDICCIÓN", "Para la interpretación y cumplimiento de este contrato, las partes se someten a las leyes y a los tribunales competentes de la ciudad de $lineaVacia, y renuncian a cualquier otro fuero que pudiera corresponderles."),
    )

    /**
     * One ordinal is consumed per clause in contratoFormalBytes. The four fixed clauses plus the
     * eight in CLAUSULAS_FORMAL use twelve of these thirteen, so adding more than one clause would
     * run past the list and throw IndexOutOfBoundsException.
     */
    private val ORDINALES = listOf(
        "PRIMERA", "SEGUNDA", "TERCERA", "CUARTA", "QUINTA", "SEXTA",
        "SÉPTIMA", "OCTAVA", "NOVENA", "DÉCIMA", "DÉCIMA PRIMERA", "DÉCIMA SEGUNDA",
        "DÉCIMA TERCERA",
    )

    // ── ayudantes ───────────────────────────────────────────

    // align: 0 izquierda, 1 centro, 2 derecha
    private fun estilo(
        size: Float = 8.6f, leading: Float = 11.2f, font: String = "Man",
        color: Float = 0f, align: Int = 0, antes: Float = 0f, despues: Float = 0f,
    ) = Est(font, size, leading, color, align, antes, despues)

    /**
     * Builds a single-style paragraph. parrafoConTramos instead builds one from several runs, each
     * of which can change font, size or color.
     */
    private fun parrafo(t: String, e: Est = estilo()) = Par(t, e)
    private fun parrafoConTramos(e: Est, vararg tr: Tr) = Par(tr.toList(), e)

    /**
     * Marca de una pieza en el checklist: casilla marcada si se registraron
     * todas (n de q), la fracción n/q si fueron algunas y casilla vacía si ninguna.
     */
    private fun marca(n: Int, q: Int): Fl = when {
        // q in 1..n needs at least one expected piece and at least as many recorded as expected.
        // n=3, q=2 gives a checked box; n=1, q=3 prints "1/3"; n=0 shows an empty box. With q=0
        // and n>0 the range is empty, so "n/0" is printed.
        q in 1..n -> Casilla(marcada = true)
        n > 0 -> parrafoConTramos(estilo(size = 6f, leading = 7f, font = "MonoB", align = 1), Tr("$n/$q", font = "MonoB", size = 6f))
        else -> Casilla()
    }

    /**
     * The closure receives a Lienzo and a page number i. The contact line is fixed at the left;
     * the code and page text is right-aligned by subtracting its measured width from x = 560.9764,
     * so it ends at the same edge whatever its length.
     */
    private fun pie(codigo: String): (Lienzo, Int) -> Unit = { c: Lienzo, i: Int ->
        c.texto("ARRECIFE Estudio & Equipos · arrecife.example · contacto@arrecife.example · facturacion@arrecife.example · CUU - 555 010 0100", 51.023624f, 22.677166f, "Man", 7.2f, GRIS)
        val s = "$codigo   ·   $i"
        c.texto(s, 560.9764f - F["Man"]!!.ancho(s, 7.2f), 22.677166f, "Man", 7.2f, GRIS)
    }

    /** Nombre del ícono de la categoría del artículo; "generico" si no hay uno conocido. */
    fun iconoCategoria(item: Map<String, String>?): String =
        store.get("categorias", item?.get("categoria_id"))?.get("icono")?.trim().orEmpty()
            .let { if (it in ICONOS) it else "generico" }

    /** Dibuja el ícono fila por fila, un rectángulo por cada tramo continuo de unos. */
    fun dibujarIcono(c: Lienzo, nombre: String, x: Float, y: Float, size: Float) {
        // Falls back to the "generico" icon, and draws nothing when neither exists, as happens
        // when ICONOS is empty.
        val m = ICONOS[nombre] ?: ICONOS["generico"] ?: return
        // Cell size comes from the number of rows and is reused horizontally. An icon fills a size
        // × size square only when each row has as many cells as there are rows.
        val ps = size / m.size
        // Appending "0" to each row closes a run of ones that reaches the row's end. Example: row
        // "0110" in a 13-row icon of size 26 has cells of 2, one run from index 1 to 3, and yields
        // a 4-wide rectangle starting 2 units from x.
        m.forEachIndexed { filaI, s ->
            var i0 = -1
            ((s + "0").forEachIndexed { j, ch ->
                if (ch == '1' && i0 < 0) i0 = j
                else if (ch != '1' && i0 >= 0) {
                    // y grows upward here, so row 0 is placed at the top, with its bottom edge at
                    // y + size − ps; each later row sits one cell lower.
                    c.relleno(x + i0 * ps, y + size - (filaI + 1) * ps, (j - i0) * ps, ps)
                    i0 = -1
                }
            })
        }
    }

    /** QR con zona muda de dos módulos alrededor. */
    fun dibujarQr(c: Lienzo, texto: String, x: Float, y: Float, size: Float) {
        // The square is divided into the matrix width plus four modules, so two empty modules
        // remain on every side.
        val m = Qr.matriz(texto)
        // Example: a 21-module matrix drawn at size 44 gives 44 / 25 = 1.76 per module.
        val ps = size / (m.size + 4)
        // A trailing false is appended to each row so that a dark run touching the right edge is
        // still emitted, as in dibujarIcono.
        m.forEachIndexed { i, row ->
            var i0 = -1
            ((row.toList() + false).forEachIndexed { j, ch ->
                if (ch && i0 < 0) i0 = j
                else if (!ch && i0 >= 0) {
                    // The +2 shifts past the left quiet zone. i + 3 counts the two top quiet
                    // modules plus the row itself, measured down from the top edge y + size.
                    c.relleno(x + (i0 + 2) * ps, y + size - (i + 3) * ps, (j - i0) * ps, ps)
                    i0 = -1
                }
            })
        }
    }

    /**
     * Margins are passed as left, right, top, bottom; each document gets the shared fonts, the
     * logo and a footer printing codigo.
     */
    private fun doc(izq: Float, der: Float, arriba: Float, abajo: Float, codigo: String) = Documento(F, LOGO, izq, der, arriba, abajo, pie(codigo))

    private fun guardar(nombre: String, b: ByteArray): File {
        // Creates dir if needed and writes the bytes, replacing any file with the same name. The
        // quote file name carries a timestamp, while inventory and labels reuse a fixed name and
        // are overwritten on each run.
        dir.mkdirs(); val f = File(dir, nombre); f.writeBytes(b); return f
    }

    /** Detalle agrupado por categoría (cotización PDF). */
    fun detalleAgrupado(lineas: List<Linea>): List<Pair<String, List<Pair<String, Int>>>> {
        // grupos keeps first-seen order per category key, and orden holds each key's sort weight.
        // Crew lines are collected apart and appended last as a "CREW" group.
        val grupos = LinkedHashMap<String, LinkedHashMap<String, Int>>()
        val orden = HashMap<String, Int>()
        val crew = ArrayList<Pair<String, Int>>()
        for (l in lineas) {
            if (l.tipo == "crew") {
                val c = store.get("crew", l.ref)
                // trim(' ', '·') drops the separator when role or name is empty: role "" and name
                // "Ana" give "Ana" instead of "· Ana".
                crew += Pair(("${c?.get("rol").orEmpty()} · ${c?.get("nombre").orEmpty()}").trim(' ', '·'), l.qty)
                continue
            }
            // Lines with a missing item or category still count: an unknown category becomes
            // "General" with weight 99, and an unknown item is listed as "?".
            val item = store.get("items", l.ref)
            val cat = store.get("categorias", item?.get("categoria_id"))
            val nombre = cat?.get("nombre") ?: "General"
            // Groups are keyed by the uppercase name. Two categories whose names differ only in
            // case therefore merge, and the weight of the last one seen wins.
            val key = nombre.uppercase()
            orden[key] = cat?.get("orden")?.toIntOrNull() ?: 99
            val g = grupos.getOrPut(key) { LinkedHashMap() }
            val nombreItem = item?.get("nombre") ?: "?"
            // Repeated lines for the same item name are summed: lines of 2 and 3 give 5.
            g[nombreItem] = (g[nombreItem] ?: 0) + l.qty
        }
        // sortedBy is stable, so categories with equal weight (including every defaulted 99) keep
        // the order in which they first appeared. Items inside a group are sorted by name with
        // case-sensitive String ordering.
        val out = grupos.entries.sortedBy { orden[it.key] }
            .map { (k, g) -> k to g.entries.sortedBy { it.key }.map { it.key to it.value } }
            .toMutableList()
        // CREW is added after sorting, so it ends the list whatever the category weights are.
        if (crew.isNotEmpty()) {
            val g = LinkedHashMap<String, Int>()
            // Crew members with the same label merge their quantities, just like items.
            for ((k, q) in crew) g[k] = (g[k] ?: 0) + q
            out += "CREW" to g.entries.sortedBy { it.key }.map { it.key to it.value }
        }
        return out
    }

    /** Tabla de detalle partida en dos columnas. */
    private fun tablaDetalle(grupos: List<Pair<String, List<Pair<String, Int>>>>, ancho: Float): Tabla {
        // aplanar categoría + líneas en orden de lectura
        val filas = ArrayList<Triple<String, String, String>>()
        // Each group becomes one category row followed by its item rows. The "cat" or "it" tag
        // decides the styling further down.
        for ((cat, lineas) in grupos) {
            filas += Triple("cat", cat, "")
            for ((n, q) in lineas) filas += Triple("it", n, q.toString())
        }
        // The left column takes the extra row when the count is odd: 5 rows give corte = 3, so the
        // left gets 3 and the right gets 2.
        val corte = (filas.size + 1) / 2
        val cols = listOf(filas.take(corte).toMutableList(), filas.drop(corte).toMutableList())
        // si el corte partió una categoría, repetirla con "(cont.)" en la derecha
        if (cols[1].isNotEmpty() && cols[1][0].first == "it")
            // The left column always starts with a category row, so last { ... } finds the
            // category being split. The right column then gains one row, such as "LUCES (cont.)".
            cols[1].add(0, Triple("cat", filas.take(corte).last { it.first == "cat" }.second + " (cont.)", ""))
        // Two half widths plus a 17.007874 gutter equal ancho. The outer cells below are mitad +
        // 8.503937 wide with 8.503937 of right padding, leaving exactly mitad for each inner
        // table.
        val mitad = (ancho - 17.007874f) / 2
        val tablas = cols.map { col ->
            val tf = ArrayList<List<Any>>()
            tf += listOf(
                parrafo("DESCRIPCIÓN", estilo(size = 7.6f, font = "ManB")),
                parrafo("CANT.", estilo(size = 7.6f, font = "ManB", align = 2)),
            )
            // The two widths sum to mitad, with a fixed 39.68504 column for the count.
            val t = Tabla(tf, listOf(mitad - 39.68504f, 39.68504f))
            t.st("LINEABOVE", 0, 0, -1, 0, 0.8f)
            t.st("LINEBELOW", 0, 0, -1, 0, 0.8f)
            t.st("VALIGN", 0, 0, -1, -1, "MIDDLE")
            t.st("TOPPADDING", 0, 0, -1, -1, 1.6f); t.st("BOTTOMPADDING", 0, 0, -1, -1, 1.6f)
            // f is shifted by one because row 0 of each inner table is the header. Category rows
            // get a thin rule under them and an empty quantity cell.
            col.forEachIndexed { i, (kind, n, q) ->
                val f = i + 1
                if (kind == "cat") {
                    tf += listOf(parrafo(n, estilo(size = 7.6f, font = "ManB")), "")
                    t.st("LINEBELOW", 0, f, -1, f, 0.4f)
                } else {
                    tf += listOf(parrafo(n, estilo(size = 8.2f, leading = 10f)), parrafo(q, estilo(font = "MonoB", align = 2)))
                }
            }
            t
        }
        // With a single row in total the right column is empty, and an empty string takes the
        // place of the second table.
        val agrupa = Tabla(listOf(listOf(tablas[0], if (cols[1].isNotEmpty()) tablas[1] else "")), listOf(mitad + 8.503937f, mitad + 8.503937f))
        agrupa.st("VALIGN", 0, 0, -1, -1, "TOP")
        agrupa.st("LEFTPADDING", 0, 0, -1, -1, 0f); agrupa.st("RIGHTPADDING", 0, 0, -1, -1, 8.503937f)
        return agrupa
    }

    /**
     * Recuadro del director: miniatura de su foto (si es un JPEG legible) y su
     * nombre; sin nombre ni foto no hay bloque.
     */
    fun bloqueDirector(r: Map<String, String>): Tabla? {
        val nombre = r["director"]?.trim().orEmpty()
        // The photo is kept only if its bytes can be read and dimJpeg returns a size. Any
        // exception while reading drops it without an error.
        val foto = store.fotoDirector(r)?.takeIf {
            try {
                dimJpeg(it.readBytes()) != null
            } catch (e: Exception) {
                false
            }
        }
        // With neither a name nor a usable photo, null is returned and the caller adds no block. A
        // photo without a name prints "Sin nombre".
        if (nombre.isEmpty() && foto == null) return null
        val celdaTexto = listOf(
            parrafo("DIRECTOR", estilo(size = 7.4f, font = "ManSB", color = GRIS)),
            parrafo(nombre.ifEmpty { "Sin nombre" }, estilo(size = 11f, leading = 14f, font = "ManB")),
        )
        // With a photo, the first column is 76.53544 wide, leaving room for the 68.031494
        // thumbnail plus padding. Otherwise the text cell spans the full usable width.
        val t = if (foto != null) {
            val miniatura = 68.031494f
            Tabla(
                listOf(listOf(Imagen(foto, "generico", miniatura), celdaTexto)),
                listOf(76.53544f, anchoUtil - 76.53544f),
            )
        } else Tabla(listOf(listOf(celdaTexto)), listOf(anchoUtil))
        t.st("VALIGN", 0, 0, -1, -1, "MIDDLE")
        t.st("BOX", 0, 0, -1, -1, 0.5f)
        t.st("LEFTPADDING", 0, 0, -1, -1, 3f)
        t.st("TOPPADDING", 0, 0, -1, -1, 3f); t.st("BOTTOMPADDING", 0, 0, -1, -1, 3f)
        return t
    }

    // ── Cotización ────────────────

    fun cotizacionBytes(r: Map<String, String>, emision: LocalDateTime = LocalDateTime.now()): ByteArray {
        // Blocks are appended top to bottom and passed to construir in this order at the end.
        val bloques = mutableListOf<Fl>()
        // ── Encabezado: logo a la izquierda; a la derecha título, folio,
        // emisión y datos de contacto alineados a la derecha ──────
        val encabezado = Tabla(
            listOf(listOf<Any>(
                Logo(141.73228f, LOGO.first),
                listOf(
                    parrafo("COTIZACIÓN-F04", estilo(size = 17f, leading = 20f, font = "ManB", align = 2)),
                    parrafoConTramos(estilo(size = 9f, align = 2), Tr("Folio: "), Tr(r["folio"].orEmpty(), font = "MonoB")),
                    parrafoConTramos(estilo(color = GRIS, align = 2), Tr("Emisión: "), Tr(emision.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), font = "Mono")),
                    parrafo(
                        "ARRECIFE Estudio & Equipos · arrecife.example · contacto@arrecife.example · facturacion@arrecife.example · CUU - 555 010 0100",
                        estilo(size = 7.6f, color = GRIS, align = 2),
                    ),
                ),
            )),
            listOf(anchoUtil * 0.45f, anchoUtil * 0.55f),
        ).apply { st("VALIGN", 0, 0, -1, -1, "MIDDLE"); st("LEFTPADDING", 0, 0, -1, -1, 0f); st("RIGHTPADDING", 0, 0, -1, -1, 0f) }
        bloques += listOf(encabezado, Esp(11.338583f))

        // ── Datos de la renta en una caja ──────────────────────
        val e2 = estilo(size = 7.4f, font = "ManSB", color = GRIS)
        val e3 = estilo(size = 11.5f, leading = 14f, font = "MonoB")
        // The header row and the value row share four equal columns of anchoUtil × 0.25.
        val filaCab = listOf("CARGA", "ENTREGA", "SOLICITA", "VIGENCIA").map { parrafo(it, e2) }
        // The requester falls back to the responsible person when solicita is null or blank.
        val filaVal = listOf(
            parrafo(fechaLarga(r["carga"]), e3),
            parrafo(fechaLarga(r["devolucion"]), e3),
            parrafo(r["solicita"].takeUnless { it.isNullOrBlank() } ?: r["responsable"].orEmpty(), estilo(size = 10f, font = "ManB")),
            parrafo("Cotización activa por 15 días naturales", estilo(size = 8f)),
        )
        val cajaDatos = Tabla(listOf(filaCab, filaVal), List(4) { anchoUtil * 0.25f })
        cajaDatos.st("BOX", 0, 0, -1, -1, 0.5f)
        cajaDatos.st("VALIGN", 0, 0, -1, -1, "TOP")
        cajaDatos.st("TOPPADDING", 0, 0, -1, -1, 3f)
        bloques += listOf(cajaDatos, Esp(5.6692915f))
        // ── Proyecto y director antes del detalle
        val proyecto = r["proyecto"].takeUnless { it.isNullOrBlank() }
        // The project line appears only for a non-blank project; the director block is inserted
        // only when bloqueDirector returns one.
        if (proyecto != null) bloques += parrafoConTramos(estilo(), Tr("PROYECTO", font = "ManSB", color = GRIS), Tr("  $proyecto"))
        bloqueDirector(r)?.let { bloques += listOf(Esp(5.6692915f), it) }
        bloques += Esp(5.6692915f)
        bloques += parrafo("DETALLE", estilo(size = 9f, font = "ManB"))
        bloques += Esp(4.2519684f)
        // Lines pass through detalleAgrupado and tablaDetalle, so the quote shows summed
        // quantities per item and no price per line.
        bloques += tablaDetalle(detalleAgrupado(store.lineas(r)), anchoUtil)

        // ── Condiciones + totales ────────────────────────────────────
        val t = store.totales(r)
        val nr = estilo(font = "Mono", align = 2)
        val ns = estilo(size = 8f, font = "ManSB")
        // A blank or missing descuento_pct reads as 0. A non-numeric value makes the BigDecimal
        // constructor throw NumberFormatException, and no quote is produced.
        val dpct = BigDecimal(r["descuento_pct"]?.trim()?.ifEmpty { "0" } ?: "0")
        // The widths 0.30 + 0.10 + 0.18 = 0.58 of anchoUtil match the right-hand cell of the
        // conditions table below. The discount amount is printed negated: 150 becomes "-$150.00".
        val tot = Tabla(
            listOf(
                listOf(
                    parrafo("COSTO POR DÍA EQUIPO FUERA", ns),
                    parrafo("DÍAS", estilo(size = 8f, font = "ManSB", align = 1)),
                    parrafo("TOTAL", estilo(size = 8f, font = "ManSB", align = 2)),
                ),
                listOf(parrafo(dinero(t.costoDia), estilo(font = "Mono")), parrafo(t.dias.toString(), estilo(font = "Mono", align = 1)), parrafo(dinero(t.total), nr)),
                listOf(parrafo("Descuento", ns), parrafo("-${pct(dpct)}%", estilo(font = "Mono", align = 1)), parrafo(if (t.descuento.signum() != 0) dinero(t.descuento.negate()) else "$0.00", nr)),
                listOf(parrafo("Subtotal", ns), "", parrafo(dinero(t.subtotal), nr)),
                listOf(parrafo("(+) IVA 16%", ns), "", parrafo(dinero(t.iva), nr)),
                listOf(parrafo("(-) ISR", ns), "", parrafo(dinero(t.isr), nr)),
                listOf(parrafo("(-) IVA RET", ns), "", parrafo(dinero(t.ivaret), nr)),
                listOf(parrafo("Total Final", estilo(size = 10f, font = "ManB")), parrafo("MXN", estilo(font = "ManB", align = 1)), parrafo(dinero(t.final), estilo(size = 12f, leading = 14f, font = "MonoB", align = 2))),
            ),
            listOf(anchoUtil * 0.30f, anchoUtil * 0.10f, anchoUtil * 0.18f),
        )
        // Thin rules go under the rows up to the one before last. The Total Final row is framed by
        // heavier 1.2 rules and gets extra padding.
        tot.st("LINEBELOW", 0, 0, -1, -2, 0.4f)
        tot.st("LINEABOVE", 0, -1, -1, -1, 1.2f); tot.st("LINEBELOW", 0, -1, -1, -1, 1.2f)
        tot.st("VALIGN", 0, 0, -1, -1, "MIDDLE")
        tot.st("TOPPADDING", 0, -1, -1, -1, 5f); tot.st("BOTTOMPADDING", 0, -1, -1, -1, 5f)

        val condiciones = ArrayList<Fl>()
        condiciones += parrafo("CONDICIONES", estilo(size = 8.5f, font = "ManB"))
        // Conditions are numbered from 1 in the order of CONDICIONES.
        CONDICIONES.forEachIndexed { i, c -> condiciones += parrafo("${i + 1}. $c", estilo(size = 7.4f, leading = 9.4f)) }
        bloques += Esp(11.338583f)
        // Conditions (0.42) and totals (0.58) share one row, so they sit side by side and together
        // span anchoUtil.
        bloques += Juntos(listOf(Tabla(listOf(listOf(condiciones, tot)), listOf(anchoUtil * 0.42f, anchoUtil * 0.58f)).apply {
            st("VALIGN", 0, 0, -1, -1, "TOP"); st("LEFTPADDING", 0, 0, -1, -1, 0f)
        }))
        // The footer code is fixed at "F-07 V.1", and the document title carries the folio.
        return doc(51.023624f, 51.023624f, 36.850395f, 45.354332f, "F-07 V.1").construir(bloques, "Cotización ${r["folio"]}")
    }

    fun cotizacion(rid: String): File {
        // Both checks run before any drawing. A missing rental, or one without lines, throws
        // IllegalArgumentException with the message shown to the user.
        val r = store.get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
        if (store.lineas(r).isEmpty()) throw IllegalArgumentException("Agregue al menos un artículo o miembro de crew antes de generar el PDF.")
        // The second-resolution timestamp keeps an earlier quote of the same folio from being
        // overwritten, unless both are generated within the same second.
        return guardar("Cotizacion_${r["folio"]}_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.pdf", cotizacionBytes(r))
    }

    // ── Contrato ─

    private fun campo(est: Est, etiqueta: String, valor: String?) =
        parrafoConTramos(est, Tr("$etiqueta:", font = "ManSB"), Tr(" ${valor.orEmpty()}"))

    /**
     * Used twice in the classic contract; entrega and recibe swap parties between the equipment
     * leaving and returning.
     */
    private fun bloqueFirmas(est: Est, titulo: String, entrega: String, recibe: String): List<Fl> = listOf(
        parrafo(titulo, estilo(size = 8f, font = "ManB")),
        parrafoConTramos(est, Tr("Entrega ($entrega)", font = "ManSB"), Tr("\nNombre: ______________________\nFirma: _______________________")),
        Esp(MM),
        parrafoConTramos(est, Tr("Recibe ($recibe)", font = "ManSB"), Tr("\nNombre: ______________________\nFirma: _______________________")),
    )

    /**
     * Values stored in the version's datos JSON replace the rental's fields key by key, so a saved
     * version prints what was agreed even if the rental changed later. optString turns each value
     * into text.
     */
    fun contratoBytes(r0: Map<String, String>, version: Map<String, String>? = null, elaboracion: LocalDate = LocalDate.now()): ByteArray {
        // datos de la renta, con los de la versión guardada encima
        val datos = LinkedHashMap(r0)
        // A missing datos entry is treated as "{}", which leaves the rental values unchanged. A
        // string that is not a JSON object makes JSONObject throw.
        if (version != null) datos.putAll(JSONObject(version["datos"] ?: "{}").let { o -> o.keys().asSequence().associateWith { o.optString(it) } })
        // Validation runs on the merged data, so a version can supply fields the rental lacks. The
        // exception lists every missing field at once.
        val falta = faltantesContrato(datos)
        if (falta.isNotEmpty()) throw IllegalArgumentException("Faltan datos para el contrato: ${falta.joinToString(", ")}")

        val cfg = store.cfg()

        // Drafts print "borrador" and saved versions print "V" plus num. The file name built by
        // contrato uses a lowercase "v".
        val versionMarca = if (version != null) "V${version["num"]}" else "borrador" // número de versión con V al frente

        val e = estilo(size = 8.4f, leading = 10.6f)
        val secHead = estilo(size = 8.8f, font = "ManB", antes = 4f, despues = 1f)
        val bloques = ArrayList<Fl>()
        // encabezado
        val encabezado = Tabla(
            listOf(listOf<Any>(
                Logo(119.05512f, LOGO.first),
                listOf(
                    parrafo("CONTRATO DE ARRENDAMIENTO DE EQUIPO CINEMATOGRÁFICO", estilo(size = 12f, leading = 14.5f, font = "ManB", align = 2)),
                    parrafoConTramos(estilo(size = 8f, color = GRIS, align = 2), Tr("Folio "), Tr(datos["folio"].orEmpty(), font = "MonoB"), Tr(" · Versión "), Tr(versionMarca, font = "MonoB"), Tr(" · Fecha de Elaboración: "), Tr(elaboracion.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), font = "Mono")),
                ),
            )),
            listOf(anchoUtil * 0.35f, anchoUtil * 0.65f),
        ).apply { st("VALIGN", 0, 0, -1, -1, "MIDDLE"); st("LEFTPADDING", 0, 0, -1, -1, 0f); st("RIGHTPADDING", 0, 0, -1, -1, 0f) }
        bloques += listOf(encabezado, Esp(8.503937f))

        // ── Arrendador y periodo a la izquierda; arrendatario a la derecha ──
        val izquierda = listOf(
            parrafo("ARRENDADOR", secHead),
            campo(e, "Arrendador", cfg["arrendador"]), campo(e, "Dirección", cfg["direccion"]), campo(e, "Teléfono", cfg["telefono"]),
            parrafo("PERIODO DE RENTA", secHead),
            campo(e, "Fecha de Carga (Salida del Equipo)", fechaLarga(datos["carga"])),
            campo(e, "Fecha de Devolución (Entrada del Equipo)", fechaLarga(datos["devolucion"])),
        )
        val derecha = listOf(
            parrafo("ARRENDATARIO", secHead),
            campo(e, "Responsable del Proyecto", datos["responsable"]), campo(e, "INE", datos["ine"]),
            campo(e, "Responsable de Recolección", datos["recolector"]), campo(e, "Proyecto", datos["proyecto"]),
        ) + (datos["director"].takeUnless { it.isNullOrBlank() }?.let { listOf(campo(e, "Director", datos["director"])) }.orEmpty()) + listOf(
            campo(e, "Dirección del Llamado/Locación Principal", datos["direccion"]),
            campo(e, "Teléfono de Contacto", datos["telefono"]),
            campo(e, "Correo Electrónico", datos["correo"]),
        )
        // The left and right lists become the two cells of one row, 0.48 and 0.52 of anchoUtil.
        // The Director field is included only when it is non-blank.
        bloques += Tabla(listOf(listOf<Any>(izquierda, derecha)), listOf(anchoUtil * 0.48f, anchoUtil * 0.52f)).apply {
            st("VALIGN", 0, 0, -1, -1, "TOP"); st("LEFTPADDING", 0, 0, -1, -1, 0f)
        }

        // ── 1. OBJETO ────────────────────────────────────────────────
        bloques += parrafo("OBJETO DEL CONTRATO", secHead)
        bloques += parrafoConTramos(
            e, Tr("El Arrendador otorga en arrendamiento al Arrendatario el equipo cinematográfico que se detalla a continuación, para ser utilizado exclusivamente en el proyecto "),
            Tr(datos["proyecto"].orEmpty()), Tr("."),
        )

        // ── 2. COSTO Y CONDICIONES DE PAGO ──────────────────────
        val t = store.totales(datos)
        val devol = C.fecha(datos["devolucion"])
        // The payment deadline is seven days after the return date. limite stays null when that
        // date yields null, and fechaLarga then receives null.
        val limite = devol?.plusDays(7)
        bloques += parrafo("COSTO TOTAL DE LA RENTA Y CONDICIONES DE PAGO", secHead)
        // The plural "s" is added for any day count other than 1, including 0.
        var c2 = "Costo por ${t.dias} día${if (t.dias != 1) "s" else ""} de equipo fuera"
        // The discount percentage is mentioned only when the computed discount amount is non-zero.
        if (t.descuento.signum() != 0) c2 += ", con descuento de ${pct(BigDecimal(datos["descuento_pct"]?.trim()?.ifEmpty { "0" } ?: "0"))}%"
        c2 += "; el total incluye IVA."
        bloques += parrafoConTramos(e, Tr("${dinero(t.final)} MXN", font = "MonoB", size = 10f), Tr(" (INCLUYE IVA). $c2"))
        bloques += parrafoConTramos(e, Tr("El pago total deberá efectuarse a más tardar 7 (siete) días naturales después de la fecha de devolución del equipo (Fecha límite: ${fechaLarga(limite?.toString())}). Se deberá cubrir el 50% el día de la fecha de carga."))

        // ── 3. LISTA DE EQUIPO Y CHECKLIST: grilla de 3 columnas con folio,
        // cantidad y equipo, y casillas de salida (S) y entrada (E). Crew va aparte. ─
        bloques += parrafo("LISTA DE EQUIPO Y CHECKLIST DE ESTADO (SALIDA Y ENTRADA)", secHead)
        // Quantities are summed per item id across all non-crew lines; crew is listed separately
        // after the grid.
        val porPieza = LinkedHashMap<String, Int>() // artículo → piezas
        store.lineas(datos).filter { it.tipo != "crew" }
            .forEach { porPieza[it.ref] = (porPieza[it.ref] ?: 0) + it.qty }
        // codigos and piezas sort the same entries by the same folio key, and sortedBy is stable.
        // Index idx therefore refers to the same item in both lists, which the grid below relies
        // on.
        val codigos = porPieza.entries.sortedBy { store.get("items", it.key)?.get("folio").orEmpty() }
            .map { (iid, q) ->
                val item = store.get("items", iid); val n = item?.get("nombre") ?: "?"
                // Names longer than 30 characters are cut to 29 plus an ellipsis, so the text
                // stays at 30 characters.
                parrafoConTramos(estilo(size = 7.2f, leading = 8.4f),
                    Tr(item?.get("folio") ?: "?", font = "MonoB"), Tr(" "), Tr("×$q", font = "MonoB"),
                    Tr("  "), Tr(if (n.length > 30) "${n.take(29)}…" else n, size = 7f))
            }
        // marcas de salida y entrada según el checklist registrado
        val ch = store.checklist(datos)
        // Checklist rows are indexed by item id. An item without a row counts as 0 out and 0 in,
        // which marca shows as empty boxes.
        val porItem = ch.filas.associateBy { it.itemId }
        val piezas = porPieza.entries.sortedBy { store.get("items", it.key)?.get("folio").orEmpty() }.map { (iid, q) ->
            val c = porItem[iid]; val s = c?.salida ?: 0; val e2 = c?.entrada ?: 0
            Pair(marca(s, q), marca(e2, q))
        }
        // Each grid row holds three groups, each wFol wide: a text cell of wFol − 34.015747 plus
        // two mark cells of 17.007874.
        val codCols = 3
        val wFol = anchoUtil / codCols
        // cada columna: FOLIO · CANT. · EQUIPO, S y E
        val gh = ArrayList<Any>()
        repeat(codCols) {
            gh += parrafo("FOLIO · CANT. · EQUIPO", estilo(size = 7f, font = "ManB"))
            gh += parrafo("S", estilo(size = 7f, font = "ManB", align = 1))
            gh += parrafo("E", estilo(size = 7f, font = "ManB", align = 1))
        }
        val gridRows = ArrayList<List<Any>>()
        gridRows += gh
        // Codes are taken three at a time, and the last row pads missing slots with empty cells.
        // For example, 7 items give 3 rows, the last holding one item and six blanks.
        for (i in codigos.indices step codCols) {
            val fila = ArrayList<Any>()
            repeat(codCols) { k ->
                val idx = i + k
                val cod = codigos.getOrNull(idx)
                fila += cod ?: ""
                fila += if (cod != null) piezas[idx].first else ""
                fila += if (cod != null) piezas[idx].second else ""
            }
            gridRows += fila
        }
        val gridW = ArrayList<Float>()
        repeat(codCols) { gridW += wFol - 34.015747f; gridW += 17.007874f; gridW += 17.007874f }
        val grilla = Tabla(gridRows, gridW, null, 1)
        grilla.st("GRID", 0, 0, -1, -1, 0.3f)
        grilla.st("VALIGN", 0, 0, -1, -1, "MIDDLE"); grilla.st("ALIGN", 0, 0, -1, -1, "CENTER")
        grilla.st("TOPPADDING", 0, 0, -1, -1, 1f); grilla.st("BOTTOMPADDING", 0, 0, -1, -1, 1f)
        grilla.st("LEFTPADDING", 0, 0, -1, -1, 2f); grilla.st("RIGHTPADDING", 0, 0, -1, -1, 2f)
        // la banda de códigos va a la izquierda; S/E centradas; separador por columna
        for (k in 0 until codCols) {
            // Column 3k is the text cell of group k and gets left alignment over the global
            // CENTER. A heavier 1.2 line after column 3k + 2 separates the groups.
            grilla.st("ALIGN", 3 * k, 0, 3 * k, -1, "LEFT")
            grilla.st("LINEAFTER", 3 * k + 2, 0, 3 * k + 2, -1, 1.2f)
        }
        bloques += grilla

        // resumen del checklist solo si la renta ya tiene escaneos
        if (store.escaneos(datos["id"]!!).isNotEmpty()) {
            // Reached only when the rental has at least one scan. The id lookup in the condition
            // requires datos to hold an id; otherwise !! throws NullPointerException.
            bloques += Esp(MM)
            bloques += parrafo(store.textoChecklist(ch), estilo(size = 7.2f, leading = 9f, color = GRIS))
        }

        // crew incluido en la renta
        val crew = store.lineas(datos).filter { it.tipo == "crew" }
            .mapNotNull { store.get("crew", it.ref) }
        // mapNotNull drops crew lines whose record no longer exists. Each remaining member prints
        // as "name (role)", joined with semicolons.
        if (crew.isNotEmpty()) {
            bloques += Esp(4.2519684f)
            bloques += parrafoConTramos(e, Tr("Crew incluido:", font = "ManSB"), Tr(" " + crew.joinToString("; ") { "${it["nombre"].orEmpty()} (${it["rol"].orEmpty()})" }))
        }

        // notas de desperfectos: bloque vacío para anotar a mano
        bloques += Esp(5.6692915f)
        // One-cell box with a fixed 36.850395 height, left empty for handwritten notes.
        bloques += Tabla(listOf(listOf<Any>(
            parrafoConTramos(estilo(size = 7.6f, color = GRIS), Tr("Notas de desperfectos", font = "ManSB"), Tr(" (salida / entrada):")),
        )), listOf(anchoUtil), listOf(36.850395f)).apply { st("BOX", 0, 0, -1, -1, 0.6f); st("VALIGN", 0, 0, -1, -1, "TOP") }
        bloques += parrafoConTramos(estilo(size = 7.8f, leading = 9.8f, antes = 3f), Tr("Nota Importante:", font = "ManSB"), Tr(" El Arrendatario declara haber revisado el equipo al momento de la salida y confirma su estado funcional y estético, salvo los desperfectos anotados en el recuadro de notas de salida."))

        // ── 4. TÉRMINOS Y CONDICIONES ───────────────────────────
        bloques += parrafo("TÉRMINOS Y CONDICIONES", secHead)
        TERMINOS.forEachIndexed { i, (titulo, cuerpo) -> bloques += parrafoConTramos(estilo(size = 7.6f, leading = 9.6f), Tr("${i + 1}. $titulo:", font = "ManSB"), Tr(" $cuerpo")) }

        // ── 5. ACEPTACIÓN Y FIRMA (dos bloques) ──────────────────────
        val eRepo = estilo(size = 7.4f, leading = 10f)
        // In the outgoing block the lessor's representative hands over and the client's receives;
        // the incoming block swaps them.
        val izq = bloqueFirmas(eRepo, "SALIDA DEL EQUIPO (${fechaLarga(datos["carga"])})", "Representante Arrendador", "Representante Arrendatario - Cliente")
        val der = bloqueFirmas(eRepo, "ENTRADA DEL EQUIPO (${fechaLarga(datos["devolucion"])})", "Representante Arrendatario - Cliente", "Representante Arrendador")
        bloques += listOf(
            Esp(8.503937f),
            Juntos(listOf(Tabla(listOf(listOf<Any>(izq, der)), listOf(anchoUtil / 2, anchoUtil / 2)).apply {
                st("VALIGN", 0, 0, -1, -1, "TOP")
                // Each half of the signature row is boxed on its own.
                st("BOX", 0, 0, 0, 0, 0.4f); st("BOX", 1, 0, 1, 0, 0.4f)
            })),
        )

        // The footer code and the document title both carry the folio and the version mark.
        return doc(51.023624f, 51.023624f, 34.015747f, 42.519688f, "Contrato ${datos["folio"]} $versionMarca")
            .construir(bloques, "Contrato ${datos["folio"]} $versionMarca")
    }

    /**
     * This wrapper checks for lines itself, while contratoBytes then validates the merged fields.
     */
    fun contrato(rid: String, version: Map<String, String>? = null): File {
        val r = store.get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
        if (store.lineas(r).isEmpty()) throw IllegalArgumentException("Agregue al menos un artículo o miembro de crew antes de generar el PDF.")
        // File names use a lowercase v plus num, or "borrador", so generating the same version
        // again replaces the earlier file.
        val vn = version?.let { "v${it["num"]}" } ?: "borrador"
        return guardar("Contrato_${r["folio"]}_$vn.pdf", contratoBytes(r, version))
    }

    /**
     * Trims the value and returns the blank underline when it is null or empty; "  " prints as
     * lineaVacia.
     */
    private fun v(x: String?) = x?.trim().takeUnless { it.isNullOrEmpty() } ?: lineaVacia

    fun contratoFormalBytes(r0: Map<String, String>, version: Map<String, String>? = null, elaboracion: LocalDate = LocalDate.now()): ByteArray {
        // arrendatario: quien solicita, o la empresa del cliente, o su nombre
        fun nombreEmpresa(datos: Map<String, String>): String {
            // Order of preference: a non-empty solicita, then a non-blank client empresa, then the
            // client name, else an empty string, which v() later turns into an underline.
            val cli = store.get("clientes", datos["cliente_id"])
            return datos["solicita"]?.trim().takeUnless { it.isNullOrEmpty() } ?: cli?.get("empresa")
                .takeUnless { cli?.get("empresa").isNullOrBlank() } ?: cli?.get("nombre").orEmpty()
        }
        // Same overlay as in contratoBytes: version datos replace rental fields before validation.
        val datos = LinkedHashMap(r0).also { if (version != null) it.putAll(JSONObject(version["datos"] ?: "{}").let { o -> o.keys().asSequence().associateWith { k -> o.optString(k) } }) }
        val falta = faltantesFormal(datos)
        if (falta.isNotEmpty()) throw IllegalArgumentException("Faltan datos para el contrato: ${falta.joinToString(", ")}")
        // Runs after field validation, so a rental lacking both fields and lines reports the
        // missing fields first.
        if (store.lineas(datos).isEmpty()) throw IllegalArgumentException("Agregue al menos un artículo o miembro de crew antes de generar el contrato.")

        val cfg = store.cfg()
        val marcaV = version?.let { "V${it["num"]}" } ?: "borrador"
        val empresa = nombreEmpresa(datos).trim()
        val body = estilo(size = 8.8f, leading = 12.0f)
        val bloques = ArrayList<Fl>()

        // ── Encabezado con línea sólida inferior ──────
        val encabezado = Tabla(
            listOf(listOf<Any>(
                Logo(113.38583f, LOGO.first),
                listOf(
                    parrafo("CONTRATO DE ARRENDAMIENTO DE EQUIPO", estilo(size = 13f, leading = 16f, font = "ManB", align = 2)),
                    parrafoConTramos(estilo(size = 8f, color = GRIS, align = 2), Tr("Folio "), Tr(datos["folio"].orEmpty(), font = "MonoB"), Tr(" · Versión "), Tr(marcaV, font = "MonoB"), Tr(" · Fecha: "), Tr(elaboracion.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), font = "Mono")),
                ),
            )),
            listOf(170.54645f, 316.72913f),
        ).apply {
            // The header column widths 170.54645 + 316.72913 total 487.27557, the same width used
            // by the equipment table and the signature row.
            st("VALIGN", 0, 0, -1, -1, "MIDDLE")
            st("LEFTPADDING", 0, 0, -1, -1, 0f); st("RIGHTPADDING", 0, 0, -1, -1, 0f)
            st("LINEBELOW", 0, 0, -1, 0, 0.8f) // línea sólida bajo el encabezado
            st("BOTTOMPADDING", 0, 0, -1, -1, 5f)
        }
        bloques += listOf<Fl>(encabezado, Esp(11.338583f))

        // ── Comparecientes ──
        bloques += Par(listOf(
            Tr("CONTRATO DE ARRENDAMIENTO DE EQUIPO que celebran, por una parte, "),
            Tr(v(cfg["arrendador"]), font = "ManB"),
            Tr(", a quien en lo sucesivo se le denominará «EL ARRENDADOR», y por la otra, "),
            Tr(v(empresa), font = "ManB"),
            Tr(", representado en este acto por "),
            Tr(v(datos["responsable"]), font = "ManB"),
            Tr(", a quien en lo sucesivo se le denominará «EL ARRENDATARIO», al tenor de las siguientes declaraciones y cláusulas."),
        ), body)

        // ── Declaraciones: identificación de las partes ──────────
        bloques += parrafo("DECLARACIONES", estilo(size = 9.5f, leading = 12.0f, font = "ManB", align = 1, antes = 8f, despues = 2f))
        bloques += Par(listOf(
            Tr("I. Declara EL ARRENDADOR", font = "ManSB"),
            Tr(" que es propietario del equipo objeto de este contrato, que se encuentra en condiciones de uso, y que tiene su domicilio en ${v(cfg["direccion"])}, teléfono ${v(cfg["telefono"])}."),
        ), body)
        // buildList inserts the director phrase only for a non-blank director, between the project
        // and the location text.
        bloques += Par(buildList {
            add(Tr("II. Declara EL ARRENDATARIO", font = "ManSB"))
            add(Tr(" que su representante se identifica con INE número ${v(datos["ine"])}; que el equipo se destinará al proyecto "))
            add(Tr(v(datos["proyecto"]), font = "ManB"))
            datos["director"]?.takeIf { it.isNotBlank() }?.let { add(Tr(", dirigido por ")); add(Tr(it.trim(), font = "ManB")) }
            add(Tr("; que la dirección del llamado o locación principal es ${v(datos["direccion"])}; que su teléfono de contacto es ${v(datos["telefono"])} y su correo electrónico ${v(datos["correo"])}; y que la persona autorizada para recoger el equipo es ${v(datos["recolector"])}."))
        }, body)
        bloques += parrafo("III. Ambas partes se reconocen la capacidad legal con la que se ostentan y están de acuerdo en obligarse conforme a las siguientes:", body)

        // ── Cláusulas numeradas con ordinales ───────────────
        bloques += parrafo("CLÁUSULAS", estilo(size = 9.5f, leading = 12.0f, font = "ManB", align = 1, antes = 8f, despues = 2f))
        var ordinal = 0
        fun clausula(titulo: String, vararg trs: Tr) {
            // ordinal advances on every clausula call, so numbering follows call order: OBJETO is
            // PRIMERA, VIGENCIA is SEGUNDA, and so on.
            val o = ORDINALES[ordinal++]
            bloques += Par(listOf(Tr("$o. $titulo.", font = "ManB")) + trs.toList(), body)
        }

        // OBJETO: tabla del equipo (folio, descripción, cantidad)
        clausula(
            "OBJETO", Tr(" EL ARRENDADOR otorga en arrendamiento a EL ARRENDATARIO el siguiente equipo y, en su caso, servicios de crew, conforme a la cotización con folio "),
            Tr(datos["folio"].orEmpty(), font = "MonoB"), Tr(":"),
        )
        bloques += Esp(4.2519684f)
        val porEquipo = LinkedHashMap<String, Int>()
        // Crew is summed per printed label in a TreeMap, so crew rows come out in label order
        // after the equipment rows.
        val crewQty = TreeMap<String, Int>()
        store.lineas(datos).forEach { l ->
            if (l.tipo == "crew") {
                val c = store.get("crew", l.ref)
                val nombre = "Crew: ${c?.get("nombre") ?: "?"} (${c?.get("rol").orEmpty()})"
                crewQty[nombre] = (crewQty[nombre] ?: 0) + l.qty
            } else porEquipo[l.ref] = (porEquipo[l.ref] ?: 0) + l.qty
        }
        // Equipment rows are sorted by folio, with unknown items shown as "?". Crew rows follow
        // with "CREW" in the folio column.
        val equipoTab = porEquipo.map { (iid, q) -> store.get("items", iid).let { Triple(it?.get("folio") ?: "?", it?.get("nombre") ?: "?", q) } }
            .sortedBy { it.first } + crewQty.map { Triple("CREW", it.key, it.value) }
        val tf = ArrayList<List<Any>>()
        tf += listOf(
            parrafo("FOLIO", estilo(size = 7.6f, font = "ManB")),
            parrafo("DESCRIPCIÓN", estilo(size = 7.6f, font = "ManB")),
            parrafo("CANT.", estilo(size = 7.6f, font = "ManB", align = 2)),
        )
        for ((f, n, q) in equipoTab) tf += listOf(
            parrafo(f, estilo(size = 7.8f, font = "MonoB")),
            parrafo(n, estilo(size = 8.2f, leading = 10f)),
            parrafo(q.toString(), estilo(font = "MonoB", align = 2)),
        )
        // 68.031494 + 373.88974 + 45.354332 sum to 487.27557.
        val tEquipo = Tabla(tf, listOf(68.031494f, 373.88974f, 45.354332f), null, 1)
        tEquipo.st("LINEABOVE", 0, 0, -1, 0, 0.8f)
        tEquipo.st("LINEBELOW", 0, 0, -1, 0, 0.8f)
        tEquipo.st("LINEBELOW", 0, 1, -1, -1, 0.3f)
        tEquipo.st("VALIGN", 0, 0, -1, -1, "MIDDLE")
        tEquipo.st("TOPPADDING", 0, 0, -1, -1, 1.6f); tEquipo.st("BOTTOMPADDING", 0, 0, -1, -1, 1.6f)
        bloques += tEquipo
        bloques += Esp(4.2519684f)

        // VIGENCIA + CONTRAPRESTACIÓN
        val tt = store.totales(datos)
        // The day count in this clause comes from store.totales, the same figure the totals table
        // uses.
        clausula(
            "VIGENCIA", Tr(" El arrendamiento inicia el "), Tr(fechaLarga(datos["carga"]), font = "ManB"),
            Tr(", fecha de carga y salida del equipo, y concluye el "), Tr(fechaLarga(datos["devolucion"]), font = "ManB"),
            Tr(", fecha de devolución, lo que equivale a ${tt.dias} día${if (tt.dias != 1) "s" else ""} de equipo fuera para efectos de cobro."),
        )
        clausula("CONTRAPRESTACIÓN", Tr(" EL ARRENDATARIO pagará a EL ARRENDADOR por el arrendamiento las cantidades siguientes, en moneda nacional:"))
        bloques += Esp(4.2519684f)
        // totales
        val nrf = estilo(font = "Mono", align = 2)
        val nsf = estilo(size = 8f, font = "ManSB")
        // Same discount parsing as the quote: blank means 0, and a non-numeric value throws
        // NumberFormatException.
        val dpct = BigDecimal(datos["descuento_pct"]?.trim()?.ifEmpty { "0" } ?: "0")
        // Two-column form of the quote totals, with the day count folded into the label, e.g.
        // "Días (3)".
        val filas = arrayListOf<List<Any>>(
            listOf(parrafo("Costo por día de equipo fuera", nsf), parrafo(dinero(tt.costoDia), nrf)),
            listOf(parrafo("Días (${tt.dias})", nsf), parrafo(dinero(tt.total), nrf)),
            listOf(parrafo("Descuento (${pct(dpct)}%)", nsf), parrafo(if (tt.descuento.signum() != 0) dinero(tt.descuento.negate()) else "$0.00", nrf)),
            listOf(parrafo("Subtotal", nsf), parrafo(dinero(tt.subtotal), nrf)),
            listOf(parrafo("(+) IVA 16%", nsf), parrafo(dinero(tt.iva), nrf)),
            listOf(parrafo("(-) Retención ISR", nsf), parrafo(dinero(tt.isr), nrf)),
            listOf(parrafo("(-) Retención IVA", nsf), parrafo(dinero(tt.ivaret), nrf)),
            listOf(parrafo("TOTAL (MXN)", estilo(size = 9.5f, font = "ManB")), parrafo(dinero(tt.final), estilo(size = 11f, leading = 13f, font = "MonoB", align = 2))),
        )
        val totTab = Tabla(filas, listOf(194.91023f, 107.20062f))
        totTab.st("LINEBELOW", 0, 0, -1, -2, 0.3f)
        totTab.st("LINEABOVE", 0, -1, -1, -1, 1.0f); totTab.st("LINEBELOW", 0, -1, -1, -1, 1.0f)
        totTab.st("VALIGN", 0, 0, -1, -1, "MIDDLE")
        totTab.st("TOPPADDING", 0, 0, -1, -1, 1.4f); totTab.st("BOTTOMPADDING", 0, 0, -1, -1, 1.4f)
        bloques += totTab
        bloques += Esp(4.2519684f)
        // The deadline is the return date plus seven days, matching the clause text.
        val limite = C.fecha(datos["devolucion"])?.plusDays(7)
        clausula("FORMA DE PAGO", Tr(" EL ARRENDATARIO cubrirá el 50% (cincuenta por ciento) del total el día de la fecha de carga y el saldo a más tardar el "), Tr(fechaLarga(limite?.toString()), font = "ManB"), Tr(", siete días naturales después de la devolución, mediante transferencia, depósito o el medio que las partes acuerden. Si requiere factura, entregará sus datos fiscales completos al aceptar la cotización."))

        // Clauses print in list order. The null-body entry takes the rental notes, or, when they
        // are blank, a sentence ending in two underlines for handwritten conditions.
        for ((titulo, cuerpo) in CLAUSULAS_FORMAL) {
            if (cuerpo == null) {
                val nota = datos["notas"].orEmpty().trim().ifEmpty { "Ninguna, salvo las siguientes: $lineaVacia$lineaVacia." }
                clausula(titulo, Tr(" $nota"))
            } else clausula(titulo, Tr(" $cuerpo"))
        }

        // ── Cierre y firmas ─
        bloques += Esp(8.503937f)
        // The signing date is the elaboration date, passed to fechaLarga as its ISO text.
        bloques += parrafo("Leído que fue el presente contrato y enteradas las partes de su contenido y alcance, lo firman de conformidad en la ciudad de $lineaVacia, el día ${fechaLarga(elaboracion.toString())}.", body)
        val e = estilo(size = 8.2f, leading = 11f, align = 1)
        // Each signature column holds 45.354332 of space to sign, the line, the party label, and
        // the party name, or "Nombre y firma" when the name is empty.
        fun firma(s: String, quien: String?) = listOf<Fl>(
            Esp(45.354332f),
            parrafo("_______________________________", e),
            parrafo(s, estilo(size = 8.2f, leading = 11f, font = "ManB", align = 1)),
            parrafo(quien?.trim().takeUnless { it.isNullOrEmpty() } ?: "Nombre y firma", e),
        )
        bloques += Juntos(listOf(Tabla(
            listOf(listOf<Any>(firma("EL ARRENDADOR", cfg["arrendador"]), firma("EL ARRENDATARIO", datos["responsable"]))),
            listOf(487.27557f / 2, 487.27557f / 2),
        ).apply { st("VALIGN", 0, 0, -1, -1, "TOP") }))
        // Side margins are wider, at 62.362206; the footer and the title carry the folio and
        // version mark.
        return doc(62.362206f, 62.362206f, 39.68504f, 45.354332f, "Contrato formal ${datos["folio"]} $marcaV")
            .construir(bloques, "Contrato formal ${datos["folio"]} $marcaV")
    }

    /**
     * No line check happens here; contratoFormalBytes performs it after validating fields.
     */
    fun contratoFormal(rid: String, version: Map<String, String>? = null): File {
        val r = store.get("rentas", rid) ?: throw IllegalArgumentException("La renta ya no existe.")
        val vn = version?.let { "v${it["num"]}" } ?: "borrador"
        return guardar("Contrato_formal_${r["folio"]}_$vn.pdf", contratoFormalBytes(r, version))
    }

    /** Genera el contrato formal o el clásico según la versión. */
    fun contratoVersion(rid: String, version: Map<String, String>): File =
        if (esFormal(version)) contratoFormal(rid, version) else contrato(rid, version)

    // ── Inventario ─────────────────────

    fun inventarioBytes(incluirPrecios: Boolean = store.cfg()["inv_pdf_precios"] != "0", ahora: LocalDateTime = LocalDateTime.now(), incluirImagenes: Boolean = store.cfg()["inv_pdf_imagenes"] == "1"): ByteArray {
        // Defaults come from configuration: prices are shown unless inv_pdf_precios is "0", and
        // images only when inv_pdf_imagenes is "1". ahora feeds only the printed timestamp.
        val bloques = ArrayList<Fl>()
        // The header halves split 532.62994, the same total the inventory table columns sum to.
        val encabezado = Tabla(
            listOf(listOf<Any>(
                Logo(119.05512f, LOGO.first),
                parrafoConTramos(estilo(size = 14f, leading = 17f, font = "ManB", align = 2), Tr("INVENTARIO\n"), Tr(ahora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), size = 8f, color = GRIS)),
            )),
            listOf(532.62994f / 2, 532.62994f / 2),
        )
        bloques += listOf(encabezado, Esp(11.338583f))

        // miniatura por artículo: su foto o, si no hay, el ícono de la categoría
        val cab = listOf(
            if (incluirImagenes) "FOTO" else null, "FOLIO", "EQUIPO", "CANT.", "ESTADO", if (incluirPrecios) "$/DÍA" else null, if (incluirPrecios) "REPOSICIÓN" else null,
        ).filterNotNull()
        // There are four base columns, one more with images and two more with prices. Every row
        // must carry that many cells.
        val tf = ArrayList<List<Any>>()
        tf += cab.map { parrafo(it, estilo(size = 7.4f, font = "ManB")) }
        // índices de las filas de categoría (línea inferior + span)
        val cats = ArrayList<Int>()
        // Categories sort by orden, with a missing or unparsable value counting as 99; sortedBy
        // keeps ties in store order.
        val categorias = store.all("categorias").sortedBy { it["orden"]?.toIntOrNull() ?: 99 }
        for (cat in categorias) {
            // Items are listed under the category whose id matches their categoria_id, sorted by
            // folio. An item whose category is not in the category list never appears.
            val items = store.all("items").filter { it["categoria_id"] == cat["id"] }.sortedBy { it["folio"] }
            // Empty categories print no heading.
            if (items.isEmpty()) continue
            // Every category with items must have a nombre; a missing one throws
            // NullPointerException.
            val nombre = cat["nombre"]!!.uppercase()
            tf += listOf<Any>(parrafo("$nombre (${cat["prefijo"]})", estilo(size = 7.6f, font = "ManB"))) + List(cab.size - 1) { "" }
            // The heading row is padded to cab.size cells. Its index, taken right after it is
            // appended, is recorded in cats for the span and the rule further down.
            cats += tf.size - 1
            for (item in items) {
                val fila = ArrayList<Any>()
                if (incluirImagenes) {
                    // Imagen falls back to the category icon when the item has no readable JPEG.
                    fila += Imagen(store.fotoItem(item), iconoCategoria(item))
                }
                fila.addAll(listOf(
                    parrafo(item["folio"].orEmpty(), estilo(size = 7.6f, font = "MonoB")),
                    parrafo(item["nombre"].orEmpty(), estilo(size = 7.8f, leading = 9.4f)),
                    parrafo(store.cantidad(item["id"]!!).toString(), estilo(font = "Mono", align = 1)),
                    parrafo(item["estado"].orEmpty(), estilo(size = 7.4f)),
                ))
                // Replacement cost drops thousands commas before parsing, so "12,500.50" becomes
                // 12500.50. A missing or unparsable value prints $0.00.
                if (incluirPrecios) fila.addAll(listOf(
                    parrafo(dinero(store.precioItem(item)), estilo(size = 7.6f, font = "Mono", align = 2)),
                    parrafo(dinero(item["costo_reposicion"]?.trim()?.replace(",", "")?.toBigDecimalOrNull() ?: BigDecimal.ZERO), estilo(size = 7.6f, font = "Mono", align = 2)),
                ))
                tf += fila
            }
        }
        // columnas: la de equipo absorbe el ancho que dejan las demás
        val wFoto = if (incluirImagenes) 39.68504f else 0f
        // The equipment column takes what remains of 532.62994 after the fixed columns; the price
        // pair 62.362206 + 73.70079 equals the 136.06299 subtracted. Without images or prices this
        // leaves about 362.5512.
        val equipo = 532.62994f - wFoto - 56.692917f - 39.68504f - 73.70079f - (if (incluirPrecios) 136.06299f else 0f)
        val t = Tabla(tf, listOfNotNull(
            if (incluirImagenes) wFoto else null,
            56.692917f, equipo, 39.68504f, 73.70079f, if (incluirPrecios) 62.362206f else null, if (incluirPrecios) 73.70079f else null,
        ), null, 1)
        t.st("LINEABOVE", 0, 0, -1, 0, 0.8f)
        t.st("LINEBELOW", 0, 0, -1, 0, 0.8f)
        t.st("LINEBELOW", 0, 1, -1, -1, 0.3f)
        t.st("VALIGN", 0, 0, -1, -1, "MIDDLE")
        // Category rows get a 0.6 rule and span every column, giving the heading text the full
        // table width.
        for (fila in cats) { t.st("LINEBELOW", 0, fila, -1, fila, 0.6f)
            t.st("SPAN", 0, fila, -1, fila) }
        bloques += t
        return doc(39.68504f, 39.68504f, 36.850395f, 45.354332f, "Inventario interno").construir(bloques, "Inventario ARRECIFE")
    }

    /**
     * Explicit arguments override the configuration flags, and null falls back to them in the same
     * way as the defaults of inventarioBytes. The fixed file name means each run overwrites the
     * previous inventory.
     */
    fun inventario(precios: Boolean? = null, imagenes: Boolean? = null): File {
        if (store.all("items").isEmpty()) throw IllegalArgumentException("El inventario está vacío.")
        val cfg = store.cfg()
        return guardar("Inventario_ARRECIFE.pdf", inventarioBytes(
            incluirPrecios = precios ?: (cfg["inv_pdf_precios"] != "0"),
            ahora = LocalDateTime.now(),
            incluirImagenes = imagenes ?: (cfg["inv_pdf_imagenes"] == "1"),
        ))
    }

    // ── Etiquetas ─
    // Hoja carta de 3 columnas × 10 filas = 30 etiquetas por hoja.
    // codigo: "code128" (por omisión) o "qr".

    fun etiquetasBytes(us: List<Map<String, String>>, codigo: String? = null): ByteArray {
        // An explicit codigo wins, then the etiqueta_codigo setting, then "code128". Any value
        // other than "qr" draws a barcode.
        val modo = codigo ?: (store.cfg()["etiqueta_codigo"] ?: "code128")
        val pdf = Lienzo(fuentes = F).apply { logo = LOGO }
        for ((i, u) in us.withIndex()) {
            // Labels fill rows left to right: index i lands in column i % 3 and row (i / 3) % 10.
            // For example, i = 31 is column 1, row 0 of the second sheet.
            val col = i % 3; val fila = (i / 3) % 10
            // A new page starts at every multiple of 30 after the first label.
            if (i > 0 && fila == 0 && col == 0) pdf.nueva()
            val x = 13.5f + col * 198f
            // Columns are 198 apart starting at x = 13.5, and rows are 72 apart. y is the label's
            // bottom, counted down from 756 so that row 0 sits highest.
            val y = 756f - (fila + 1f) * 72f
            val item = store.get("items", u["item_id"])
            val folio = item?.get("folio").orEmpty()
            val nombre = item?.get("nombre").orEmpty()
            // cabecera idéntica para ambos códigos
            pdf.texto("ARRECIFE", x + 8, y + 72f - 11, "ManB", 6.5f)
            // The folio is right-aligned 8 units inside the 189-wide label by subtracting its
            // measured width.
            pdf.texto(folio, x + 189f - 8 - F["MonoB"]!!.ancho(folio, 7f), y + 72f - 11, "MonoB", 7f)
            // Names of 44 characters or more are cut to 43 plus an ellipsis.
            pdf.texto(if (nombre.length < 44) nombre else nombre.take(43) + "…", x + 8, y + 72f - 19, "Man", 6.2f)
            dibujarIcono(pdf, iconoCategoria(item), x + 8, y + 12, 26f)
            val serie = u["serie"].orEmpty()
            if (modo == "qr") {
                // The QR is a 44 square whose right edge sits 8 inside the label and whose bottom
                // sits 4 above it; the serial text starts at x + 40.
                val q = 44f; val qr = x + 189f - 8 - q; val qy = y + 4
                dibujarQr(pdf, serie, qr, qy, q)
                pdf.texto(serie, x + 40, y + 22, "MonoB", 7.2f)
            } else {
                // barras de 0.78 por módulo, reducidas si no caben en el área
                val area = 189f - 6 * 8
                // Even indexes of the returned widths are drawn as bars and odd ones are skipped
                // as gaps.
                val modulos = Code128.modulos(serie)
                var esc = 0.78f
                var total = modulos.sum() * esc
                // When the natural width overflows the 141 area, the scale shrinks so the total
                // becomes exactly the area. For example, 200 modules give 156 at 0.78, so esc
                // becomes 0.78 × 141 / 156 ≈ 0.705.
                if (total > area) {
                    esc = 0.78f * (area / total)
                    total = modulos.sum() * esc
                }
                // The bars are centered in the area starting at x + 40, and sx advances by every
                // width, bar or gap.
                var sx = x + 40 + (area - total) / 2
                modulos.forEachIndexed { k, m -> if (k % 2 == 0) pdf.relleno(sx, y + 12, m * esc, 30f); sx += m * esc }
                // The serial text is centered under the bar area.
                pdf.texto(serie, x + 40 + area / 2 - F["Mono"]!!.ancho(serie, 6.8f) / 2, y + 4, "Mono", 6.8f)
            }
        }
        return pdf.bytes("Etiquetas ARRECIFE")
    }

    /** PDF de etiquetas de las unidades que no están de baja, opcionalmente solo de ciertos artículos. */
    fun etiquetas(itemIds: List<String>? = null, codigo: String? = null): File {
        // Units marked "Baja" are skipped. A null itemIds keeps every item; otherwise only the
        // listed ones remain. Sorting by serie fixes the printed order.
        val us = store.all("unidades").filter { it["estado"] != "Baja" && (itemIds == null || itemIds.contains(it["item_id"])) }
            .sortedBy { it["serie"] }
        if (us.isEmpty()) throw IllegalArgumentException("No hay unidades para imprimir etiquetas.")
        return guardar("Etiquetas_ARRECIFE.pdf", etiquetasBytes(us, codigo))
    }

    companion object {
        /**
         * fechaLarga indexes these names by monthValue − 1.
         */
        val MESES = listOf(
            "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre",
        )

        /**
         * Numbered conditions printed beside the totals on the quote.
         */
        val CONDICIONES = listOf(
            "Requisitos: INE PRODUCTOR y del RESPONSABLE DEL PROYECTO, DIRECCIÓN/DATOS DEL LLAMADO.",
            "El equipo será recogido y entregado en las instalaciones de ARRECIFE.",
            "El equipo debe revisarse antes de irse a la producción y tomar foto de desperfectos.",
            "El equipo se entrega limpio y debe recibirse en la misma condición.",
            "Cualquier daño debe cubrirse parcialmente o, si afecta toda la funcionalidad, se debe cubrir en su totalidad.",
            "El pago total debe efectuarse a más tardar 7 días naturales después de devolver el equipo.",
            "En caso de requerir factura, favor de enviar sus datos fiscales completos al momento de aceptar esta cotización.",
            "Vigencia de la cotización: 15 días naturales a partir de la fecha de emisión.",
            "Se deberá cubrir el 50% del costo de la renta el día de la fecha de carga.",
        )

        /** Fecha como "5 de Marzo de 2024"; vacío si no se puede leer. */
        fun fechaLarga(s: String?): String {
            val d = C.fecha(s) ?: return ""
            return "${d.dayOfMonth} de ${MESES[d.monthValue - 1]} de ${d.year}"
        }

        fun dinero(v: BigDecimal): String {
            // Rounds half up to cents, then puts the sign before the currency symbol: −1234.565
            // gives "-$1,234.57".
            val d = v.setScale(2, RoundingMode.HALF_UP)
            val signo = if (d.signum() < 0) "-\$" else "\$"
            // Locale.US fixes comma grouping and a period decimal separator whatever the default
            // locale is.
            return signo + String.format(Locale.US, "%,.2f", d.abs())
        }

        /**
         * stripTrailingZeros alone would turn 10 into 1E+1, while toPlainString prints "10"; 12.50
         * becomes "12.5".
         */
        fun pct(v: BigDecimal): String = v.stripTrailingZeros().toPlainString()
    }

    /** Miniatura cuadrada: la foto JPEG centrada o, si no se puede leer, el ícono. */
    inner class Imagen(val foto: File?, val icono: String, val lado: Float = 31.181103f) : Fl() {

        /**
         * The size is always a fixed lado square, whatever width is available.
         */
        override fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float> {
            w = lado
            h = lado
            return w to h
        }

        override fun draw(c: Lienzo, x: Float, y: Float) {
            // The file is read on every draw. A read failure, or a file dimJpeg cannot size, leads
            // to the icon instead.
            val bs = try {
                foto?.readBytes()
            } catch (e: Exception) {
                null
            }
            val dim = bs?.let { dimJpeg(it) }
            if (bs != null && dim != null) {
                // k fits the longer side. An 800 × 600 photo in a 31.181103 square gives k ≈
                // 0.03898, so it is drawn about 31.18 × 23.39 and offset about 3.9 vertically to
                // center it.
                val k = minOf(lado / dim[0], lado / dim[1])
                c.jpeg(bs, (lado - dim[0] * k) / 2 + x, (lado - dim[1] * k) / 2 + y, dim[0] * k, dim[1] * k)
            } else {
                // The fallback icon takes 80% of the square, with a 10% margin on each side.
                dibujarIcono(c, icono, lado * 0.1f + x, y + 0.1f * lado, lado * 0.8f)
            }
        }
    }
}
