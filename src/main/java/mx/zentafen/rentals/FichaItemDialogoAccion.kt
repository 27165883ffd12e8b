package mx.zentafen.rentals

/** Abre el diálogo del item. */
class FichaItemDialogoAccion(
    private val activity: MainActivity,
    private val itemId: String,
) : () -> Unit {
    override fun invoke() {
        // Passes itemId as is, without stripping a prefix as the photo actions do.
        activity.itemDialogo(itemId)
    }
}
