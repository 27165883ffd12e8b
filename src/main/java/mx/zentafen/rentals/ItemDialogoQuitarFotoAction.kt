/*
 * Drops any pending photo, sets fotoQuitar so saving clears the photo, and calls refrescarFoto
 * with actual.
 */
package mx.zentafen.rentals

import java.io.File

class ItemDialogoQuitarFotoAction(
    private val activity: MainActivity,
    private val actual: File?,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            fotoTmp = null
            fotoQuitar = true
            refrescarFoto(actual)
        }
    }
}
