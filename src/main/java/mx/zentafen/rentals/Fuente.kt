/*
 * Reads a TrueType font held in memory to learn its PostScript name, its metrics and the advance
 * width of each character, all scaled to 1000 units per em. The init block builds a tag-to-offset
 * map first, and every later step looks up its tables through that map. The ancho methods then sum
 * those widths to measure text.
 */
package mx.zentafen.rentals

import java.nio.ByteBuffer

class Fuente(val clave: String, val datos: ByteArray) {
    var psName = clave; var upem = 1000; var bbox = IntArray(4)
    private val anchos = HashMap<Int, Float>(); private var w0 = 500f; var asc = 0; var desc = 0
    init {
        // table directory: tag -> offset
        val b = ByteBuffer.wrap(datos); val ns = b.getShort(4).toInt() and 0xFFFF; val t = HashMap<String, Int>()
        for (i in 0 until ns) {
            // Directory records are 16 bytes long after a 12-byte header, so a record's tag is at
            // o+12 and its table offset is at o+20.
            val o = i*16; t[String(datos, o+12, 4, Charsets.ISO_8859_1)] = b.getInt(o+20)
        }
        val h = t["head"]!!; upem = b.getShort(h+18).toInt() and 0xFFFF
        // Scales to 1000 units, so with upem 2048 a value of 2048 becomes 1000.
        bbox = IntArray(4) { b.getShort(h+36+it*2).toInt() }.map { it * 1000 / upem }.toIntArray()
        val n = b.getShort(t["hhea"]!!+34).toInt() and 0xFFFF
        t["OS/2"]?.let { o -> asc = b.getShort(o+68).toInt() * 1000 / upem; desc = b.getShort(o+70).toInt() * 1000 / upem }
        val hm = t["hmtx"]!!
        // Glyphs at or beyond the hhea metric count reuse the last advance, so an advance of 1024
        // at upem 2048 gives 500.
        fun adv(g: Int) = (b.getShort(hm + (if (g >= n) n-1 else g)*4).toInt() and 0xFFFF) * 1000f / upem
        w0 = adv(0)
        // Windows Unicode BMP subtable in format 4
        val cm = t["cmap"]!!; val ncm = b.getShort(cm+2).toInt() and 0xFFFF; var sub = -1
        // Only a platform 3, encoding 1 subtable in format 4 is accepted, and a later match
        // overwrites an earlier one.
        for (i in 0 until ncm) { val o = cm+4+i*8; val off = b.getInt(o+4); if (b.getShort(o).toInt()==3 && b.getShort(o+2).toInt()==1 && b.getShort(cm+off).toInt()==4) sub = cm+off }
        if (sub >= 0) {
            // Offsets follow the format 4 layout of endCode, a 2-byte pad, startCode, idDelta and
            // idRangeOffset arrays, each seg entries long.
            val seg = (b.getShort(sub+6).toInt() and 0xFFFF) / 2; val eo = sub+14; val so = eo+seg*2+2; val io = so+seg*2; val ro = io+seg*2
            for (i in 0 until seg) {
                val end = b.getShort(eo+i*2).toInt() and 0xFFFF; val st = b.getShort(so+i*2).toInt() and 0xFFFF
                val del = b.getShort(io+i*2).toInt(); val rn = b.getShort(ro+i*2).toInt() and 0xFFFF
                if (st == 0xFFFF) continue
                // Widths are only recorded for code points up to 0x2122.
                for (cc in st..minOf(end, 0x2122)) {
                    // A nonzero range offset counts from that entry's own address, and glyph 0 is
                    // left unrecorded so ancho1000 falls back to w0.
                    val g = if (rn == 0) (cc+del) and 0xFFFF else { val gi = b.getShort(ro+i*2+rn+(cc-st)*2).toInt() and 0xFFFF; if (gi == 0) 0 else (gi + del) and 0xFFFF }
                    if (g != 0) anchos[cc] = adv(g)
                }
            }
        }
        // PostScript name (name ID 6)
        t["name"]?.let { no -> val cnt = b.getShort(no+2).toInt() and 0xFFFF; val so = no+(b.getShort(no+4).toInt() and 0xFFFF)
            for (i in 0 until cnt) { val r = no+6+i*12; if (b.getShort(r+6).toInt()==6) {
                // The first name ID 6 record wins, decoded as UTF-16BE for platforms 0 and 3 and
                // as Latin-1 otherwise.
                psName = if (b.getShort(r).toInt().let{it==0||it==3}) String(datos, so+(b.getShort(r+10).toInt() and 0xFFFF), b.getShort(r+8).toInt() and 0xFFFF, Charsets.UTF_16BE)
                         else String(datos, so+(b.getShort(r+10).toInt() and 0xFFFF), b.getShort(r+8).toInt() and 0xFFFF, Charsets.ISO_8859_1); break } } }
        // no-break space takes the width of a space
        anchos[0xA0] = anchos[0x20] ?: w0
    }
    fun ancho1000(ch: Char) = anchos[ch.code] ?: w0
    /**
     * For example, two characters of 500 at size 10 sum to 1000, which scales to 10.
     */
    fun ancho(t: String, size: Float): Float { var s = 0f; for (i in 0 until t.length) s += ancho1000(t[i]); return s * size / 1000f }
}
