/*
 * Builds a multi-page PDF in memory. Drawing calls append PDF content operators to the current
 * page buffer and record which fonts, JPEG photos and logo they need. bytes then writes the
 * catalog, page tree, info, font, image and page objects in a fixed order, with object numbers
 * computed up front. Fonts are looked up by name in the supplied map and embedded whole as
 * TrueType with WinAnsi widths. If imagenLogo was used, set logo before calling bytes, because
 * bytes reads it with a non-null assertion.
 */
package mx.zentafen.rentals

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.Deflater

/** Lienzo PDF: texto TrueType + líneas Flate + JPEG directo + logo de marca. */
class Lienzo(val ancho: Float = 612f, val alto: Float = 792f, val fuentes: Map<String, Fuente>) {
    /**
     * There is one content buffer per page, and c always points at the last one, so drawing goes
     * to the most recently started page.
     */
    val paginas = ArrayList<StringBuilder>()
    var c = StringBuilder().also { paginas.add(it) }
    val usadas = linkedSetOf<String>()
    /**
     * Each photo entry holds its pixel width, height, component count and raw JPEG bytes, in the
     * order their /ImN names were assigned.
     */
    val jpegs = ArrayList<Triple<Int, Int, Pair<Int, ByteArray>>>()
    var usaLogo = false
    var logo: Pair<IntArray, ByteArray>? = null

    fun nueva() { val b = StringBuilder(); paginas.add(b); c = b }

    /**
     * Formats with three decimals and a dot separator, then drops trailing zeros and any bare dot,
     * so 12.5f gives "12.5" and 10f gives "10".
     */
    fun n(v: Float) = String.format(Locale.US, "%.3f", v).trimEnd('0').trimEnd('.')

    /**
     * Maps a character to its WinAnsi byte. Printable ASCII and 160..255 pass through, the listed
     * typographic marks get their 128..159 codes, and anything else becomes a question mark.
     */
    private fun win(ch: Char): Int {
        val c = ch.code
        if (c in 32..126 || c in 160..255) return c
        val m = mapOf('€' to 128, '‚' to 130, '„' to 132, '…' to 133, '‘' to 145, '’' to 146,
            '“' to 147, '”' to 148, '•' to 149, '–' to 150, '—' to 151, '™' to 153)
        return m[ch] ?: '?'.code
    }

    fun texto(t: String, x: Float, y: Float, fuente: String, size: Float, gris: Float = 0f) {
        if (t.isEmpty()) return
        usadas.add(fuente)
        val s = StringBuilder()
        for (ch in t) {
            val b = win(ch)
            when {
                // Parentheses and backslash must be escaped inside a PDF literal string. Bytes
                // outside ASCII are written as three-digit octal, so é (233) becomes \351.
                b == '('.code || b == ')'.code || b == '\\'.code -> s.append('\\').append(b.toChar())
                b in 32..126 -> s.append(b.toChar())
                else -> s.append('\\').append(String.format("%03o", b))
            }
        }
        // Each call is a self-contained text object that sets fill gray, font and position. The
        // font name must be a key of fuentes, or bytes fails on it.
        c.append("BT ").append(n(gris)).append(" g /").append(fuente).append(' ').append(n(size)).append(" Tf ")
            .append(n(x)).append(' ').append(n(y)).append(" Td (").append(s).append(") Tj ET\n")
    }

    fun linea(x1: Float, y1: Float, x2: Float, y2: Float, w: Float, gris: Float = 0f) {
        c.append(n(gris)).append(" G ").append(n(w)).append(" w 0 J ")
            .append(n(x1)).append(' ').append(n(y1)).append(" m ").append(n(x2)).append(' ').append(n(y2)).append(" l S\n")
    }

    fun rect(x: Float, y: Float, w: Float, h: Float, lw: Float, gris: Float = 0f) {
        c.append(n(gris)).append(" G ").append(n(lw)).append(" w ")
            .append(n(x)).append(' ').append(n(y)).append(' ').append(n(w)).append(' ').append(n(h)).append(" re S\n")
    }

    fun relleno(x: Float, y: Float, w: Float, h: Float, gris: Float = 0f) {
        c.append(n(gris)).append(" g ").append(n(x)).append(' ').append(n(y)).append(' ')
            .append(n(w)).append(' ').append(n(h)).append(" re f\n")
    }

    fun jpeg(b: ByteArray, x: Float, y: Float, w: Float, h: Float) {
        // The index is taken before validation. When dimJpeg returns null, nothing is drawn or
        // registered, so the Im indices stay contiguous.
        val idx = jpegs.size
        val d = dimJpeg(b) ?: return
        jpegs.add(Triple(d[0], d[1], Pair(d[2], b)))
        c.append("q ").append(n(w)).append(" 0 0 ").append(n(h)).append(' ')
            .append(n(x)).append(' ').append(n(y)).append(" cm /Im$idx Do Q\n")
    }

    fun imagenLogo(x: Float, y: Float, w: Float, h: Float) {
        usaLogo = true
        c.append("q ").append(n(w)).append(" 0 0 ").append(n(h)).append(' ')
            .append(n(x)).append(' ').append(n(y)).append(" cm /Logo Do Q\n")
    }

    /**
     * Object numbers come from the order of obj calls, so the layout computed below must match the
     * emission order. For example, with two fonts, a logo, one photo and two pages, the fonts take
     * 4..9, the logo 10, the photo 11, and the pages 12 and 14 with contents 13 and 15.
     */
    fun bytes(titulo: String): ByteArray {
        val out = ByteArrayOutputStream()
        val offs = ArrayList<Int>()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        // Records each object's byte offset for the xref table. Writing in ISO-8859-1 keeps one
        // byte per character, so out.size() is a true offset.
        fun obj(b: () -> Unit) { offs.add(out.size()); w("${offs.size} 0 obj\n"); b(); w("\nendobj\n") }
        fun stream(dict: String, data: ByteArray) {
            obj { w("<< $dict /Length ${data.size} >>\nstream\n"); out.write(data); w("\nendstream") }
        }
        fun flate(data: ByteArray): ByteArray {
            val deflater = Deflater(9)
            deflater.setInput(data)
            deflater.finish()
            val comprimido = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            while (!deflater.finished()) comprimido.write(buf, 0, deflater.deflate(buf))
            deflater.end()
            return comprimido.toByteArray()
        }

        w("%PDF-1.4\n%âãÏÓ\n")
        // objetos: 1 catálogo, 2 páginas, 3 info, 3 por fuente, logo, imágenes y 2 por página
        val usadasL = usadas.toList()
        val idxLogo = 4 + usadasL.size * 3
        val idxJpg0 = idxLogo + (if (usaLogo) 1 else 0)
        val idxCont0 = idxJpg0 + jpegs.size

        obj { w("<< /Type /Catalog /Pages 2 0 R >>") }
        obj {
            // Kids point at page objects, which sit two numbers apart because each page is
            // followed by its content stream.
            val kids = (0 until paginas.size).joinToString(" ") { "${idxCont0 + it * 2} 0 R" }
            w("<< /Type /Pages /Count ${paginas.size} /Kids [$kids] >>")
        }
        obj {
            val t = titulo.filter { it.code in 32..126 && it != '(' && it != ')' && it != '\\' }
            w("<< /Title ($t) /Author (Acme Producciones) /Producer (Acme Producciones Android) >>")
        }
        usadasL.forEachIndexed { i, nombre ->
            val f = fuentes[nombre]!!
            val base = 4 + i * 3
            // Widths cover codes 32..255 in thousandths of the font size. Codes 128..159 are
            // decoded through windows-1252 so their widths match the characters that win produced.
            val widths = (32..255).joinToString(" ") {
                val ch = if (it in 128..159) String(byteArrayOf(it.toByte()), charset("windows-1252"))[0]
                else it.toChar()
                n(f.ancho1000(ch))
            }
            obj { w("<< /Type /Font /Subtype /TrueType /BaseFont /${f.psName} /FirstChar 32 /LastChar 255 /Widths [$widths] /Encoding /WinAnsiEncoding /FontDescriptor ${base + 1} 0 R >>") }
            obj {
                w("<< /Type /FontDescriptor /FontName /${f.psName} /Flags 32 /FontBBox [${f.bbox.joinToString(" ")}] /ItalicAngle 0 /Ascent ${f.asc} /Descent ${f.desc} /CapHeight ${f.asc} /StemV 87 /FontFile2 ${base + 2} 0 R >>")
            }
            // Length1 gives the uncompressed size of the embedded TrueType data.
            stream("/Filter /FlateDecode /Length1 ${f.datos.size}", flate(f.datos))
        }
        // logo en escala de grises, ya comprimido con Flate
        if (usaLogo) {
            // dim holds width and height, and datos must already be Flate-compressed 8-bit gray
            // samples.
            val (dim, datos) = logo!!
            stream("/Type /XObject /Subtype /Image /Width ${dim[0]} /Height ${dim[1]} /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode", datos)
        }
        // fotos JPEG
        jpegs.forEach { (w2, h2, ch) ->
            val cs = when (ch.first) { 1 -> "DeviceGray"; 4 -> "DeviceCMYK"; else -> "DeviceRGB" }
            // The colour space follows the component count: 1 is gray, 4 is CMYK, and anything
            // else is RGB.
            stream("/Type /XObject /Subtype /Image /Width $w2 /Height $h2 /ColorSpace /$cs /BitsPerComponent 8 /Filter /DCTDecode", ch.second)
        }
        val xobjs = (if (usaLogo) listOf("/Logo $idxLogo 0 R") else emptyList()) + (jpegs.indices.map { "/Im$it ${idxJpg0 + it} 0 R" })
        // A single resource dictionary is shared by every page and lists every used font and
        // image, whichever page drew it.
        val res = "<< /Font << " + usadasL.mapIndexed { i, n -> "/$n ${4 + i * 3} 0 R" }.joinToString(" ") + " >>" +
            (if (xobjs.isNotEmpty()) " /XObject << " + xobjs.joinToString(" ") + " >>" else "") + " >>"
        paginas.forEachIndexed { i, buf ->
            obj { w("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${n(ancho)} ${n(alto)}] /Resources $res /Contents ${idxCont0 + i * 2 + 1} 0 R >>") }
            val bytes = buf.toString().toByteArray(Charsets.ISO_8859_1)
            stream("/Filter /FlateDecode", flate(bytes))
        }
        val xref = out.size()
        // Entry zero heads the free list. Each in-use entry is exactly 20 bytes, as the
        // fixed-width xref format requires.
        w("xref\n0 ${offs.size + 1}\n0000000000 65535 f \n")
        for (o in offs) w(String.format(Locale.US, "%010d 00000 n \n", o))
        w("trailer\n<< /Size ${offs.size + 1} /Root 1 0 R /Info 3 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}
