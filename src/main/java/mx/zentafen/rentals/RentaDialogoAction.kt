package mx.zentafen.rentals

/**
 * The id is fixed at construction, and the dialog opens only when invoked.
 */
internal class RentaDialogoAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() { activity.rentaDialogo(id) }
}
