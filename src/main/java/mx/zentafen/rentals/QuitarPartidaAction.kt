/*
 * Removes the line at index i from the record's lines inside seguro, then confirms it with a
 * message.
 */
package mx.zentafen.rentals

internal class QuitarPartidaAction(private val activity: MainActivity, private val id: String, private val i: Int) : () -> Unit {
    override fun invoke() {
        activity.seguro("quitar la partida") { activity.s.quitarLinea(id, i); activity.say("Partida eliminada.") }
    }
}
