/*
 * Reports the inner block's last measured size, ignoring the offered width, so that block must
 * already be wrapped; spacing and drawing pass through.
 */
package mx.zentafen.rentals

class Fijo(val f: Fl) : Fl() {
    override val antes: Float get() = f.antes
    override val despues: Float get() = f.despues
    override fun wrap(aw: Float, ff: Map<String, Fuente>): Pair<Float, Float> {
        w = f.w; h = f.h; return w to h
    }
    override fun draw(c: Lienzo, x: Float, y: Float)         { f.draw(c, x, y) }
}
