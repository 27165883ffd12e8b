/*
 * Lays out and paints a table from rows of cells plus a list of style commands. Commands are
 * recorded with st and looked up per cell, with the last matching command winning. wrap turns SPAN
 * commands into spans and cubiertas and fills rowH, and draw reads all three, so wrap must run
 * before draw. partir cuts the table at the last row that fits and repeats the first repetir rows
 * at the top of the rest.
 */
package mx.zentafen.rentals

class Tabla(
    val filas: List<List<Any?>>, val colW: List<Float>,
    val altos: List<Float?>? = null, val repetir: Int = 0
) : Fl() {

    /**
     * One style command over columns c0..c1 and rows r0..r1, where negative indices count from the
     * end; g is passed as the last argument to the line and box calls.
     */
    class Op(val op: String, val c0: Int, val r0: Int, val c1: Int, val r1: Int,
             val v: Any? = null, val g: Float = 0f)

    val ops = ArrayList<Op>()

    /**
     * Returns this so calls can be chained; order matters because valor keeps the last matching
     * command.
     */
    fun st(op: String, c0: Int, r0: Int, c1: Int, r1: Int,
           v: Any? = null, gris: Float = 0f): Tabla {
        ops.add(Op(op, c0, r0, c1, r1, v, gris))
        return this
    }

    private val nc get() = colW.size
    private val nr get() = filas.size
    /**
     * Wraps a negative index around only once: ix(-1, 5) is 4, but ix(-6, 5) is -1.
     */
    private fun ix(a: Int, n: Int) = if (a < 0) a + n else a

    // Valor del último comando `op` que cubre la celda (c, r), o el por defecto. Los
    // negativos se cuentan desde el final (-1 = última fila/columna).
    private fun valor(op: String, c: Int, r: Int, defecto: Any?): Any? {
        var v = defecto
        for (o in ops.filter { it.op == op }) {
            if (c in ix(o.c0, nc)..ix(o.c1, nc) && r in ix(o.r0, nr)..ix(o.r1, nr)) v = o.v
        }
        return v
    }
    /**
     * Left and right padding default to 6 and top and bottom to 3; a non-Number value fails the
     * cast.
     */
    private fun pad(k: String, c: Int, r: Int) =
        (valor(k, c, r, if (k == "LEFTPADDING" || k == "RIGHTPADDING") 6f else 3f) as Number).toFloat()
    /**
     * Strings and null give an empty list, so draw paints nothing for plain-text cells.
     */
    private fun contenido(v: Any?): List<Fl> = when {
        v is Fl -> listOf(v)
        v is List<*> -> v.filterIsInstance<Fl>()
        else -> emptyList()
    }

    /**
     * Maps the top-left cell of a span to its bottom-right cell; cubiertas holds the span's other
     * cells, which wrap and draw skip.
     */
    private val spans = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
    private val cubiertas = HashSet<Pair<Int, Int>>()
    /**
     * With colW [50, 30, 20] and a span from column 0 to column 1, the width is 80.
     */
    private fun anchoCelda(c: Int, r: Int): Float {
        val m = spans[c to r]
        return if (m != null) (c..m.first).sumOf { colW[it].toDouble() }.toFloat() else colW[c]
    }

    /**
     * Filled by wrap and read by draw and partir.
     */
    var rowH = FloatArray(0)

    override fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float> {
        spans.clear(); cubiertas.clear()
        for (o in ops) if (o.op == "SPAN") {
            val c0 = ix(o.c0, nc); val r0 = ix(o.r0, nr)
            val c1 = ix(o.c1, nc); val r1 = ix(o.r1, nr)
            spans[c0 to r0] = c1 to r1
            // Every cell of the rectangle except its top-left corner is marked as covered.
            for (c in c0..c1) for (r in r0..r1) if (c != c0 || r != r0) cubiertas.add(c to r)
        }
        rowH = FloatArray(nr)
        for (r in 0 until nr) {
            // A fixed height for the row replaces the measured one; a null entry keeps the
            // measurement.
            val altoFijo = altos?.getOrNull(r)
            var alto = 0f
            for (c in 0 until nc) {
                // A spanned cell's height only counts toward its top row.
                if (c to r in cubiertas) continue
                val v = filas[r][c]; var hc = 0f
                val ancho = anchoCelda(c, r) - pad("LEFTPADDING", c, r) - pad("RIGHTPADDING", c, r)
                if (v is String || v == null) {
                    // "a\nb" has two lines, so its estimated height is 24; null gives 0.
                    hc = (v as? String)?.split("\n")?.size?.times(12f) ?: 0f  // aproximación
                } else {
                    val items = contenido(v)
                    for ((j, l) in items.withIndex()) {
                        l.wrap(ancho, f)
                        // Spacing before every item but the first and after every item but the
                        // last is added to the items' heights.
                        hc += l.h + (if (j > 0) l.antes else 0f) + (if (j < items.size - 1) l.despues else 0f)
                    }
                }
                hc += pad("TOPPADDING", c, r) + pad("BOTTOMPADDING", c, r)
                alto = maxOf(alto, hc)
            }
            rowH[r] = altoFijo ?: alto
        }
        w = colW.sum(); h = rowH.sum()
        return w to h
    }

    override fun draw(c: Lienzo, x: Float, y: Float) {
        val xs = FloatArray(nc + 1); var xx = x
        for (i in 0 until nc) { xs[i] = xx; xx += colW[i] }
        xs[nc] = xx
        // ys runs downward from the top edge y + h, so ys[r] is the top of row r and ys[r + 1] is
        // its bottom.
        val ys = FloatArray(nr + 1); var yy = y + h
        for (r in 0 until nr) { ys[r] = yy; yy -= rowH[r] }
        ys[nr] = yy

        // Fondos primero, para que no tapen el texto ni las rejillas.
        for (o in ops) if (o.op == "BACKGROUND") if ((o.v as Float) < 1f) {
            val c0 = ix(o.c0, nc); val c1 = ix(o.c1, nc)
            val r0 = ix(o.r0, nr); val r1 = ix(o.r1, nr)
            c.relleno(xs[c0], ys[r1 + 1], xs[c1 + 1] - xs[c0], ys[r0] - ys[r1 + 1], o.v)
        }

        for (r in 0 until nr) for (c0 in 0 until nc) {
            if (c0 to r in cubiertas) continue
            val m = spans[c0 to r]
            val c1 = m?.first ?: c0; val r1 = m?.second ?: r
            val xl = xs[c0]; val xr = xs[c1 + 1]; val yt = ys[r]; val yb = ys[r1 + 1]
            val elementos = contenido(filas[r][c0])
            if (elementos.isEmpty()) continue
            val pl = pad("LEFTPADDING", c0, r); val pr = pad("RIGHTPADDING", c0, r)
            val pt = pad("TOPPADDING", c0, r); val pb = pad("BOTTOMPADDING", c0, r)
            var alto = 0f
            for ((j, l) in elementos.withIndex()) alto += l.h + (if (j > 0) l.antes else 0f) + (if (j < elementos.size - 1) l.despues else 0f)
            val valign = valor("VALIGN", c0, r, "BOTTOM")
            val align = valor("ALIGN", c0, r, "LEFT")
            // yTop is the top of the content stack. With a row from 700 down to 680, padding 3 and
            // content 10 high: TOP gives 697, MIDDLE gives 695 and BOTTOM gives 693.
            var yTop = when (valign) {
                "TOP" -> yt - pt
                "MIDDLE" -> (yt - pt + yb + pb) / 2f + alto / 2f
                else -> yb + pb + alto
            }
            for ((j, l) in elementos.withIndex()) {
                if (j > 0) yTop -= l.antes
                // Par siempre arranca a la izquierda.
                val x = when {
                    l is Par -> xl + pl
                    align == "CENTER" -> (xl + pl + xr - pr) / 2f - l.w / 2f
                    align == "RIGHT" -> xr - pr - l.w
                    else -> xl + pl
                }
                l.draw(c, x, yTop - l.h); yTop -= l.h + l.despues
            }
        }

        // Bordes y rejillas, encima del contenido.
        for (o in ops) {
            val c0 = ix(o.c0, nc); val c1 = ix(o.c1, nc)
            val r0 = ix(o.r0, nr); val r1 = ix(o.r1, nr)
            // Non-numeric values give a thickness of 0.
            val th = (o.v as? Number)?.toFloat() ?: 0f
            when (o.op) {
                "BOX" -> c.rect(xs[c0], ys[r1 + 1], xs[c1 + 1] - xs[c0], ys[r0] - ys[r1 + 1], th, o.g)
                "GRID" -> {
                    // Draws one line more than the number of columns and one more than the number
                    // of rows, so the outer edges are included.
                    for (col in c0..c1 + 1) c.linea(xs[col], ys[r0], xs[col], ys[r1 + 1], th, o.g)
                    for (fila in r0..r1 + 1) c.linea(xs[c0], ys[fila], xs[c1 + 1], ys[fila], th, o.g)
                }
                "LINEABOVE" -> for (fila in r0..r1) c.linea(xs[c0], ys[fila], xs[c1 + 1], ys[fila], th, o.g)
                "LINEBELOW" -> for (fila in r0..r1) c.linea(xs[c0], ys[fila + 1], xs[c1 + 1], ys[fila + 1], th, o.g)
                "LINEAFTER" -> for (col in c0..c1) c.linea(xs[col + 1], ys[r0], xs[col + 1], ys[r1 + 1], th, o.g)
            }
        }
    }

    // Repite las primeras `repetir` filas al partir por página.
    override fun partir(aw: Float, ah: Float, f: Map<String, Fuente>): List<Fl> {
        // Recomputes rowH for the given width before measuring how many rows fit.
        wrap(aw, f)
        var alto = 0f; var i = 0
        while (i < nr && alto + rowH[i] <= ah) { alto += rowH[i]; i++ }
        // No split happens when nothing past the repeated rows fits, or when every row fits.
        if (i <= repetir || i >= nr) return emptyList()
        // With rowH [20, 30, 30, 30], ah 70 and repetir 1, rows 0 to 1 fit, so the pieces hold
        // rows [0, 1] and [0, 2, 3].
        return listOf(partirSub(this, (0 until i).toList()), partirSub(this, (0 until repetir).toList() + (i until nr).toList()))
    }

    companion object {
        private fun partirSub(tabla: Tabla, filas: List<Int>): Tabla {
            val t = Tabla(filas.map { tabla.filas[it] }, tabla.colW, altos = tabla.altos?.let { a -> filas.map { a.getOrNull(it) } }, repetir = tabla.repetir)
            for (o in tabla.ops) {
                val r0 = tabla.ix(o.r0, tabla.nr); val r1 = tabla.ix(o.r1, tabla.nr)
                // Maps the command's row range to positions in the new row list, while columns
                // stay unchanged.
                val locales = filas.withIndex().filter { it.value in r0..r1 }.map { it.index }
                // Commands that touch none of the kept rows are dropped.
                if (locales.isNotEmpty()) t.ops.add(Op(o.op, o.c0, locales.first(), o.c1, locales.last(), o.v, o.g))
            }
            return t
        }
    }
}
