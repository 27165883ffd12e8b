/*
 * Builds the inventory PDF from a Pdfs using the first two flags of m, so m must hold at least two
 * entries.
 */
package mx.zentafen.rentals

import java.io.File

internal class InventarioPdf(
    private val m: List<Boolean>
) : (Pdfs) -> File {
    override fun invoke(pdfs: Pdfs): File = pdfs.inventario(m[0], m[1])
}
