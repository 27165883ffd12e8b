/*
 * Reads a whole file from the app's pdf asset folder into memory and closes the stream afterwards.
 */
package mx.zentafen.rentals

internal class PdfLeerAsset(
    private val activity: MainActivity
) : (String) -> ByteArray {
    override fun invoke(name: String): ByteArray =
        activity.assets.open("pdf/$name").use { it.readBytes() }
}
