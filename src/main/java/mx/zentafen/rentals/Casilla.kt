/*
 * Draws a fixed-size square as an Fl element. wrap always reports s by s whatever the width, and
 * draw strokes the outline plus, when marcada, two diagonals inset by half a unit.
 */
package mx.zentafen.rentals

/** Square marker, optionally crossed with an X. */
class Casilla(val s: Float = 9.070867f, val marcada: Boolean = false) : Fl() {
    override fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float> {
        w = s; h = s; return s to s
    }
    override fun draw(c: Lienzo, x: Float, y: Float) {
        c.rect(x, y, s, s, 0.7f)
        if (marcada) {
            c.linea(x + 0.5f, y + 0.5f, x + s - 0.5f, y + s - 0.5f, 0.9f)
            c.linea(x + 0.5f, y + s - 0.5f, x + s - 0.5f, y + 0.5f, 0.9f)
        }
    }
}
