/*
 * Base of the layout blocks: wrap receives an available width and the fonts, sets w and h, and
 * draw then paints the block at x, y.
 */
package mx.zentafen.rentals

abstract class Fl {
    open val antes = 0f
    open val despues = 0f
    var w = 0f
    var h = 0f
    abstract fun wrap(aw: Float, f: Map<String, Fuente>): Pair<Float, Float>
    abstract fun draw(c: Lienzo, x: Float, y: Float)
    open fun partir(aw: Float, ah: Float, f: Map<String, Fuente>): List<Fl> = emptyList()
}
