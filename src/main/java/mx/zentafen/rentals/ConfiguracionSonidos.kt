/*
 * Toggles the sonidos setting and persists it. It then re-renders so the screen reflects the new
 * value.
 */
package mx.zentafen.rentals

internal class ConfiguracionSonidos(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.s.sonidos = !activity.s.sonidos; activity.s.save(); activity.render() }
}
