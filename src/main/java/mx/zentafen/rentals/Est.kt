/*
 * Text style values: font, size, leading, colour, alignment and surrounding spacing.
 */
package mx.zentafen.rentals

data class Est(
    val font: String = "Man",
    val size: Float = 8.6f,
    val leading: Float = 11.2f,
    val color: Float = 0f,
    val align: Int = 0,
    val antes: Float = 0f,
    val despues: Float = 0f,
)
