/*
 * Wraps a block, keeps its size and leading gap, and drops its trailing gap; Documento starts a
 * new page after drawing it when corte is true.
 */
package mx.zentafen.rentals

class FinDePagina(val f: Fl, val corte: Boolean) : Fl() {
    override val antes: Float get() = f.antes
    override fun wrap(aw: Float, ff: Map<String, Fuente>): Pair<Float, Float> {
        f.wrap(aw, ff); w = f.w; h = f.h; return w to h
    }
    override fun draw(c: Lienzo, x: Float, y: Float) { f.draw(c, x, y) }
    override val despues: Float get() = 0f
}
