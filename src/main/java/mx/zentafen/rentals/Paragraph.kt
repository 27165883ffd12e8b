/*
 * Lays out a styled paragraph in three steps. wrap splits the tramos into words made of measured
 * same-style pieces and fills lines up to the available width. draw paints the stored lines
 * downward from the top of the box with the style's alignment. partir wraps, then cuts the lines
 * into two fixed paragraphs at a given height. draw relies on the lineas, aw0 and h left by the
 * last wrap.
 */
package mx.zentafen.rentals

/***********************************************************************
 * Par — bloque de texto con word-wrap, alineación y tramos con estilo propio
 ***********************************************************************/
class Par(
  val tramos: List<Tr>,
  val e: Est,
) : Fl() {
  constructor(
    t: String,
    e: Est,
  ) : this(listOf(Tr(t)), e)

  override val antes get() = e.antes
  override val despues get() = e.despues

  /**
   * Width from the last wrap; draw aligns each line within it, not within the widest line.
   */
  private var aw0 = 0f
  private var lineas = listOf<Linea>()

  private class Piece(val text: String, val font: String, val size: Float, val color: Float, val ancho: Float)

  private class Linea(val piezas: List<Piece>, val ancho: Float, val max: Float)

  override fun wrap(
    aw: Float,
    f: Map<String, Fuente>,
  ): Pair<Float, Float> {
    aw0 = aw
    data class Ch(val c: Char, val font: String, val size: Float, val color: Float)
    // caracteres con su estilo efectivo (el del tramo o, si falta, el del párrafo)
    val chars =
      tramos.flatMap { tr ->
        tr.t.map { Ch(it, tr.font ?: e.font, tr.size ?: e.size, tr.color ?: e.color) }
      }
    // agrupa caracteres consecutivos del mismo estilo en piezas medidas
    fun group(chs: List<Ch>) =
      buildList {
        var i = 0
        while (i < chs.size) {
          val j = i
          val s = StringBuilder()
          // Example: a word "ab" with a in font A and b in font B yields two pieces. A font
          // missing from f throws at the !! below.
          while (i < chs.size && chs[i].font == chs[j].font && chs[i].size == chs[j].size && chs[i].color == chs[j].color) {
            s.append(chs[i].c); i++
          }
          val str = s.toString()
          add(Piece(str, chs[j].font, chs[j].size, chs[j].color, f[chs[j].font]!!.ancho(str, chs[j].size)))
        }
      }
    // tokens: palabras separadas por espacios; los '\n' un salto forzado
    val toks = mutableListOf<Any>() // List<Piece> = palabra; "BR" = salto duro
    var pend = mutableListOf<Ch>()
    val seps = mutableListOf<Pair<String, Float>>()
    fun cierra() {
      if (pend.isNotEmpty()) {
        toks.add(group(pend)); pend = mutableListOf()
      }
    }
    // Spaces and tabs only close the pending word, so a run of them collapses into a single gap.
    for (ch in chars) {
      when (ch.c) {
        ' ', '\t' -> { cierra(); seps += ch.font to ch.size } // espacios colapsados
        '\n' -> { cierra(); toks += "BR" }
        else -> pend += ch
      }
    }
    cierra()
    val lines = mutableListOf<Linea>(); var cur = mutableListOf<Piece>(); var cw = 0f; var mx = 0f
    // A line with no pieces takes e.size as its tallest size.
    fun emite() { lines += Linea(cur, cw, if (mx == 0f) e.size else mx); cur = mutableListOf(); cw = 0f; mx = 0f }
    for (tk in toks) {
      when {
        // Each '\n' ends the line even when it is empty, so "\na" gives a blank line and then "a".
        // A trailing '\n' adds nothing, because of the check after the loop.
        tk == "BR" -> emite()
        else -> {
          @Suppress("UNCHECKED_CAST")
          val w = (tk as List<Piece>); val ww = w.sumOf { it.ancho.toDouble() }.toFloat()
          val espacio = f[w[0].font]!!.ancho(" ", w[0].size)
          // The 1e-6 slack keeps a word that fits exactly on the line. A word wider than aw still
          // goes uncut onto an empty line.
          if (cur.isNotEmpty() && cw + espacio + ww > aw + 1e-6f) emite()
          // The gap takes the style of the next word's first piece. draw measures it but never
          // paints it.
          if (cur.isNotEmpty()) { cur += Piece(" ", w[0].font, w[0].size, w[0].color, espacio); cw += espacio }
          cur += w; cw += ww; mx = maxOf(mx, w.maxOf { it.size })
        }
      }
    }
    // Empty text still yields one line, so h is one leading.
    if (cur.isNotEmpty() || lines.isEmpty()) emite()
    lineas = lines
    // Reported width is always aw. Height is lines × leading; for example, 3 lines at leading 12
    // give 36.
    w = aw; h = lineas.size * e.leading
    return w to h
  }

  override fun draw(
    c: Lienzo,
    x: Float,
    y: Float,
  ) {
    // y is the bottom edge. The first baseline sits the first line's tallest size below the top, y
    // + h.
    var ty = y + h - (lineas.firstOrNull()?.max ?: e.size)
    for (l in lineas) {
      var tx =
        when (e.align) {
          // align 1 centres, 2 aligns right, and any other value aligns left.
          1 -> x + (aw0 - l.ancho) / 2f
          2 -> x + aw0 - l.ancho
          else -> x
        }
      for (p in l.piezas) { if (p.text != " ") c.texto(p.text, tx, ty, p.font, p.size, p.color); tx += p.ancho }
      ty -= e.leading
    }
  }

  override fun partir(
    aw: Float,
    ah: Float,
    f: Map<String, Fuente>,
  ): List<Fl> {
    wrap(aw, f)
    // Example: ah 40 and leading 12 give k = 3. With 5 lines the halves hold 3 and 2 lines, with
    // heights 36 and 24.
    val k = (ah / e.leading).toInt()
    // Returns an empty list when not even one line fits or when every line fits.
    if (k <= 0 || k >= lineas.size) return emptyList()
    fun sub(
      a: Int,
      b: Int,
    ) = Par(tramos, e.copy(antes = 0f)).also { it.lineas = lineas.subList(a, b); it.aw0 = aw; it.w = aw; it.h = (b - a) * e.leading }
    // Each half gets its line slice, width and height set directly instead of through wrap. Only
    // the second half drops antes.
    return listOf(Fijo(Par(tramos, e).also { it.lineas = lineas.subList(0, k); it.aw0 = aw; it.w = aw; it.h = k * e.leading }), Fijo(sub(k, lineas.size)))
  }
}
