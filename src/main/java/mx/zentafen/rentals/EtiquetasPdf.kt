/*
 * Produces the label PDF file for the stored code when given a Pdfs.
 */
package mx.zentafen.rentals

import java.io.File

internal class EtiquetasPdf(
    private val cod: String
) : (Pdfs) -> File {
    override fun invoke(pdfs: Pdfs): File = pdfs.etiquetas(codigo = cod)
}
