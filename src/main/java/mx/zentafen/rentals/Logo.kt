/*
 * Fixed-width image block with the aspect ratio of dim, so width 100 with dim 200×50 gives height
 * 25.
 */
package mx.zentafen.rentals

class Logo(val ancho: Float, val dim: IntArray) : Fl() {
    private val alto = ancho * dim[1] / dim[0]
    override fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float> { w = ancho; h = alto; return w to h }
    override fun draw(c: Lienzo, x: Float, y: Float) { c.imagenLogo(x, y, ancho, alto) }
}
