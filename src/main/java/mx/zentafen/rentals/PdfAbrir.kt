/*
 * Generates a PDF with the given builder into a pdf folder under the app's files, then offers it
 * to a viewer app through a content URI, with sharing as an extra choice.
 */
package mx.zentafen.rentals

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

internal class PdfAbrir(
    private val f: (Pdfs) -> File,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Each call builds a new Pdfs over the activity's store, with bundled assets read through
        // PdfLeerAsset.
        val file = f(Pdfs(activity.s, File(activity.filesDir, "pdf"), PdfLeerAsset(activity)))
        activity.sfx.play("guardar")
        // The authority must match a FileProvider declared for the app, and the pdf folder must be
        // among its shared paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "mx.zentafen.rentals.fotos", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The send intent becomes an extra option in the chooser so the file can also be shared;
        // both intents grant read access to the URI.
        val compartir = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.say("PDF generado: ${file.name}")
        try {
            activity.startActivity(Intent.createChooser(intent, "Abrir PDF").putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(compartir)))
        } catch (e: Exception) {
            // El PDF queda guardado; algunos equipos no traen una aplicación para abrirlo.
            activity.say("PDF generado: ${file.name}. No hay una aplicación para abrir PDF en este teléfono; instale un lector de PDF.", true)
        }
    }
}
