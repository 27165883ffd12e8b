/*
 * Turns a text into a QR module grid of version 1 to 6. matriz writes the UTF-8 bytes in byte mode
 * and splits them into equal blocks. It appends Reed-Solomon codes from reedSolomon, which depends
 * on the EXP/LOG tables built in init, interleaves everything and lays it out in a zigzag around
 * the fixed patterns. poniendoFormato must run before data placement so that its cells are marked
 * in res and skipped. It then runs again for each of the eight masks, and penalizacion scores each
 * masked grid so the lowest-scoring one is returned.
 */
package mx.zentafen.rentals

/**
 * Codificador de códigos QR (versiones 1–6): byte → bloques de corrección
 * Reed-Solomon sobre GF(256) → entrelazado → matriz con patrones fijos →
 * máscara con menor penalización.
 */
object Qr {

    // versión → (códigos de corrección por bloque, bloques, códigos de datos por bloque)
    private val TABLA = mapOf(
        1 to intArrayOf(10, 1, 16),
        2 to intArrayOf(16, 1, 28),
        3 to intArrayOf(26, 1, 44),
        4 to intArrayOf(18, 2, 32),
        5 to intArrayOf(24, 2, 43),
        6 to intArrayOf(16, 4, 27),
    )

    /**
     * Holds the powers of 2 in GF(256), with 512 entries so that mul can index LOG[a] + LOG[b] (at
     * most 508) without reducing mod 255.
     */
    private val EXP = IntArray(512)
    private val LOG = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x
            LOG[x] = i
            x = x shl 1
            // When bit 8 overflows, the value is reduced by the field polynomial 0x11D so it stays
            // below 256.
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    /**
     * Zero is checked first because LOG has no meaningful entry for 0.
     */
    private fun mul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    /**
     * Builds the generator (x - α^0)…(x - α^(n-1)) with the leading 1 first, then long-divides the
     * data times x^n by it. The n remainder coefficients are the correction codewords.
     */
    private fun reedSolomon(data: List<Int>, n: Int): List<Int> {
        var generador = intArrayOf(1)
        for (i in 0 until n) {
            val nuevo = IntArray(generador.size + 1)
            for (j in generador.indices) {
                nuevo[j] = nuevo[j] xor generador[j]
                nuevo[j + 1] = nuevo[j + 1] xor mul(generador[j], EXP[i])
            }
            generador = nuevo
        }
        var residuo = IntArray(n)
        for (d in data) {
            val f = d xor residuo[0]
            // After the leading factor f is taken, the remainder shifts one place and a zero
            // enters at the low end.
            residuo = residuo.copyOfRange(1, n) + 0
            for (i in 0 until n) residuo[i] = residuo[i] xor mul(generador[i + 1], f)
        }
        return residuo.toList()
    }

    /** Devuelve la matriz del QR: true = módulo negro, filas vía matriz[y][x]. */
    fun matriz(texto: String): Array<BooleanArray> {
        val bytes = texto.toByteArray(Charsets.UTF_8)
        // The 12 extra bits are the 4 mode bits plus the 8 length bits. For example, 14 bytes need
        // 124 ≤ 128 bits and fit version 1, while 15 bytes need 132 and go to version 2.
        val version = (1..6).firstOrNull { v ->
            bytes.size * 8 + 12 <= TABLA.getValue(v)[1] * TABLA.getValue(v)[2] * 8
        } ?: throw IllegalArgumentException("Texto demasiado largo para el código QR")
        val (ecPorBloque, bloques, datosPorBloque) = TABLA.getValue(version)

        // 1. Datos: modo byte + longitud + bytes + relleno
        val bits = mutableListOf(0, 1, 0, 0)
        // The length uses 8 bits, which is enough because the largest capacity here is 4 × 27 =
        // 108 bytes.
        for (i in 7 downTo 0) bits.add((bytes.size shr i) and 1)
        for (b in bytes) for (i in 7 downTo 0) bits.add((b.toInt() and 0xFF shr i) and 1)
        val totalCodigos = bloques * datosPorBloque
        // The terminator is up to four zero bits but never runs past the capacity.
        repeat(minOf(4, totalCodigos * 8 - bits.size)) { bits.add(0) }
        while (bits.size % 8 != 0) bits.add(0)
        val datos = ArrayList<Int>()
        var i = 0
        while (i < bits.size) {
            var c = 0
            for (k in 0 until 8) c = (c shl 1) or bits[i + k]
            datos.add(c); i += 8
        }
        var relleno = 0
        // The remaining codewords are filled with the alternating values 236 and 17.
        while (datos.size < totalCodigos) { datos.add(if (relleno % 2 == 0) 236 else 17); relleno++ }

        // 2. Bloques de datos + corrección + entrelazado
        val bloquesDat = (0 until bloques).map { datos.subList(it * datosPorBloque, (it + 1) * datosPorBloque) }
        val bloquesEc = bloquesDat.map { reedSolomon(it, ecPorBloque) }
        val finales = ArrayList<Int>()
        // Interleaving takes the k-th codeword of each block in turn, which works because all
        // blocks have the same length.
        for (k in 0 until datosPorBloque) for (bl in bloquesDat) finales.add(bl[k])
        for (k in 0 until ecPorBloque) for (bl in bloquesEc) finales.add(bl[k])

        // 3. Matriz con patrones fijos
        val tam = 21 + (version - 1) * 4
        val m = Array(tam) { BooleanArray(tam) }
        val res = Array(tam) { BooleanArray(tam) }
        // Every fixed module is also marked in res so that data placement and masking leave it
        // alone.
        fun poner(x: Int, y: Int, negro: Boolean) { m[y][x] = negro; res[y][x] = true }

        // Timing patterns: row 6 and column 6 are dark at even positions.
        for (k in 0 until tam) { poner(6, k, k % 2 == 0); poner(k, 6, k % 2 == 0) }
        for ((cx, cy) in listOf(Pair(3, 3), Pair(tam - 4, 3), Pair(3, tam - 4))) {
            // Scans the 9×9 area around each finder centre, clipped to the grid. Chebyshev
            // distances 0, 1 and 3 are dark, and 2 and 4 are light, so the separator is included.
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx; val y = cy + dy
                if (x in 0 until tam && y in 0 until tam)
                    poner(x, y, kotlin.math.max(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 2
                        && kotlin.math.max(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 4)
            }
        }
        // A single alignment pattern centred at tam-7, with a light ring at distance 1.
        if (version >= 2) {
            val ax = tam - 7; val ay = tam - 7
            for (dy in -2..2) for (dx in -2..2)
                poner(ax + dx, ay + dy, kotlin.math.max(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1)
        }
        // Reserves the format cells using the mask 0 content so the zigzag skips them. They are
        // rewritten for each mask later.
        poniendoFormato(tam, m, res, 0) // máscara provisional

        val totalBits = finales.size * 8
        var bitIndex = 0
        var x = tam - 1
        // Walks two-column strips from the right, stepping past column 6. For version 1, x = 20
        // gives (21 and 2) == 0, so that strip runs bottom-up and the next one runs top-down.
        while (x >= 1) {
            if (x == 6) x--
            for (filaIdx in 0 until tam) {
                val y = if (((x + 1) and 2) == 0) tam - 1 - filaIdx else filaIdx
                for (dx in 0..1) {
                    val xx = x - dx
                    if (!res[y][xx] && bitIndex < totalBits) {
                        // Bits are read most significant first. Free cells left after the bits run
                        // out stay light.
                        m[y][xx] = (finales[bitIndex shr 3] shr (7 - (bitIndex and 7))) and 1 == 1
                        bitIndex++
                    }
                }
            }
            x -= 2
        }

        // 4. Máscara con menor penalización
        val mascaras: List<(Int, Int) -> Boolean> = listOf(
            { a, b -> (a + b) % 2 == 0 },
            { a, b -> b % 2 == 0 },
            { a, b -> a % 3 == 0 },
            { a, b -> (a + b) % 3 == 0 },
            { a, b -> (a / 3 + b / 2) % 2 == 0 },
            { a, b -> (a * b) % 2 + (a * b) % 3 == 0 },
            { a, b -> ((a * b) % 2 + (a * b) % 3) % 2 == 0 },
            { a, b -> ((a + b) % 2 + (a * b) % 3) % 2 == 0 },
        )
        // Keeps an unmasked copy because m is overwritten for each mask.
        val sinMascara = Array(tam) { m[it].copyOf() }
        var mejor = sinMascara; var mejorPen = Int.MAX_VALUE
        for (p in 0 until 8) {
            for (y in 0 until tam) for (x2 in 0 until tam)
                // Each mask flips only non-reserved cells of the unmasked copy.
                m[y][x2] = (if (!res[y][x2] && mascaras[p](x2, y)) true else false) xor sinMascara[y][x2]
            poniendoFormato(tam, m, res, p)
            val pen = penalizacion(m, tam)
            // The strict < means ties keep the lower mask number.
            if (pen < mejorPen) { mejorPen = pen; mejor = Array(tam) { m[it].copyOf() } }
        }
        return mejor
    }

    private fun poniendoFormato(tam: Int, m: Array<BooleanArray>, res: Array<BooleanArray>, mascara: Int) {
        fun poner(x: Int, y: Int, negro: Boolean) { m[y][x] = negro; res[y][x] = true }
        var datos = mascara
        repeat(10) { datos = (datos shr 9) * 0x537 xor (datos shl 1) }
        // Forms a 15-bit word with the mask number above the 10 computed bits, then XORs it with
        // the constant.
        val bits = ((mascara shl 10) or datos) xor 0x5412
        // The first copy wraps the top-left finder and steps past row and column 6. The second
        // copy is split between the bottom-left and top-right.
        for (i in 0 until 6) poner(8, i, (bits shr i) and 1 == 1)
        poner(8, 7, (bits shr 6) and 1 == 1)
        poner(8, 8, (bits shr 7) and 1 == 1)
        poner(7, 8, (bits shr 8) and 1 == 1)
        for (i in 9..14) poner(14 - i, 8, (bits shr i) and 1 == 1)
        for (i in 0..7) poner(tam - 1 - i, 8, (bits shr i) and 1 == 1)
        for (i in 8..14) poner(8, tam - 15 + i, (bits shr i) and 1 == 1)
        // This module is always dark.
        poner(8, tam - 8, true)
    }

    /**
     * Runs of 5 or more cells add length minus 2, each finder-like sequence adds 40, and each 2×2
     * same-colour square adds 3, with overlaps counted. A dark/light balance term is added last.
     */
    private fun penalizacion(m: Array<BooleanArray>, tam: Int): Int {
        // The transpose lets columns be scanned with the same row loop.
        val t = Array(tam) { x -> BooleanArray(tam) { y -> m[y][x] } }
        var pen = 0
        for (grid in listOf(m, t)) for (fila in grid) {
            var anterior: Boolean? = null; var corrida = 0
            for (b in fila) {
                if (b == anterior) corrida++
                else { if (corrida >= 5) pen += corrida - 2; anterior = b; corrida = 1 }
            }
            if (corrida >= 5) pen += corrida - 2
            val cad = fila.joinToString("") { if (it) "1" else "0" }
            pen += (cad.countOccurrences("10111010000") + cad.countOccurrences("00001011101")) * 40
        }
        for (y in 0 until tam - 1) for (x in 0 until tam - 1) {
            val c = m[y][x]
            if (c == m[y][x + 1] && c == m[y + 1][x] && c == m[y + 1][x + 1]) pen += 3
        }
        val oscuros = m.sumOf { f -> f.count { it } }
        val total = tam * tam
        // For tam 21 (441 cells) with 300 dark cells: |6000 - 4410| = 1590, then (1590 + 440) /
        // 441 = 4, minus 1 is 3, giving 30. With 220 dark cells the term is 0.
        pen += 10 * ((kotlin.math.abs(oscuros * 20 - total * 10) + total - 1) / total - 1)
        return pen
    }

    /**
     * Counts non-overlapping matches, because each search resumes after the end of the previous
     * match.
     */
    private fun String.countOccurrences(sub: String): Int {
        var n = 0; var i = indexOf(sub)
        while (i >= 0) { n++; i = indexOf(sub, i + sub.length) }
        return n
    }
}
