/*
 * Stacks child blocks vertically at the full width, summing heights plus each non-first child's
 * antes gap; draw walks down from the top and centers only Tabla children.
 */
package mx.zentafen.rentals

class Juntos(val fs: List<Fl>) : Fl() {
    override fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float> {
        var total = 0f; fs.forEachIndexed { i, e -> e.wrap(aw, f); total += e.h + if (i > 0) e.antes else 0f }; w = aw; h = total; return w to h
    }
    override fun draw(c: Lienzo, x: Float, y: Float) {
        var yy = y + h; fs.forEachIndexed { i, e -> if (i > 0) yy -= e.antes; yy -= e.h
            e.draw(c, (w - e.w)/2 * (if (e is Tabla) 1f else 0f) + x, yy) }
    }
}
