package mx.zentafen.rentals

class ItemDialogoReintentarAction(
    private val activity: MainActivity,
    private val id: String?,
    private val v: List<String>,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // Keeps entered values but swaps the first, the category name, for categoriaReintento().
            itemDialogo(id, listOf(categoriaReintento()) + v.drop(1))
        }
    }
}
