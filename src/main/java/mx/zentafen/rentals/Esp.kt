/*
 * Empty vertical gap: takes the full offered width and a fixed height, and draws nothing.
 */
package mx.zentafen.rentals

// --- bloques -----------------------------------------------------------------
class Esp(val alto: Float) : Fl() {
    override fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float> {
        w = aw; h = alto; return w to h
    }
    override fun draw(c: Lienzo, x: Float, y: Float) {}
}
