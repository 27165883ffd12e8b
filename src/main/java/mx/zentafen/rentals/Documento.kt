/*
 * Lays blocks out top to bottom on 612 by 792 point pages and returns the rendered bytes. Each
 * block is wrapped to the usable width, then split or pushed to a new page when it overflows, and
 * finally drawn. Every page gets its footer before the next one begins.
 */
package mx.zentafen.rentals

class Documento(
    val f: Map<String, Fuente>,
    val logo: Pair<IntArray, ByteArray>,
    val izq: Float, val der: Float,
    val arriba: Float, val abajo: Float,
    val pie: (Lienzo, Int) -> Unit,
) {
    fun construir(fls: List<Fl>, titulo: String): ByteArray {
        val W = 612f
        val H = 792f
        val lz = Lienzo(fuentes = f)
        lz.logo = logo
        var pag = 1
        val yTope = H - arriba - 6f
        var y = yTope
        val yMin = abajo + 6f
        val anchoUtil = W - izq - der - 12f
        var principio = true
        // Footer first, then the new page; resetting principio drops the gap before the next
        // block.
        fun salto() { pie(lz, pag); lz.nueva(); pag++; y = yTope; principio = true }
        val cola = ArrayDeque(fls)
        while (cola.isNotEmpty()) {
            val bl = cola.removeFirst()
            var sep = if (principio) 0f else bl.antes
            bl.wrap(anchoUtil, f)
            // The small tolerance keeps float rounding from forcing needless breaks.
            if (y - sep - bl.h < yMin - 0.001f) {
                // Si el bloque no cabe en lo que queda de la página, se intenta
                // partirlo entre hojas.
                val partes = if (bl is Juntos && !principio) emptyList()
                             else bl.partir(anchoUtil, y - sep - yMin, f)
                if (partes.isNotEmpty()) {
                    // The second half is queued behind the first, which forces a page break once
                    // drawn.
                    cola.addFirst(partes[1])
                    cola.addFirst(FinDePagina(partes[0], true))
                    continue
                } else if (!principio) {
                    cola.addFirst(bl); salto(); continue
                } // en página virgen ya no se puede partir más: se sigue
            }
            y -= sep + bl.h
            // Par blocks and fixed page-ends sit at the left margin; others are centred.
            val xb = izq + 6f + if (bl is Par || (bl is FinDePagina && bl.f is Fijo)) 0f
                     else (anchoUtil - bl.w) / 2f
            bl.draw(lz, xb, y)
            y -= bl.despues
            principio = false
            if (bl is FinDePagina && bl.corte) salto()
        }
        pie(lz, pag)
        return lz.bytes(titulo)
    }
}
