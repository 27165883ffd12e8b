/*
 * Plays a raw sound resource looked up by name, and only while the activo callback returns true.
 */
package mx.zentafen.rentals

import android.content.Context
import android.media.MediaPlayer

// ── Efectos de sonido ────────────────────────────────────
class Sfx(private val ctx: Context, private val activo: () -> Boolean) {
    fun play(nombre: String) {
        if (!activo()) return
        val id = ctx.resources.getIdentifier(nombre, "raw", ctx.packageName)
        // getIdentifier returns 0 when no raw resource has that name, so unknown names play
        // nothing.
        if (id == 0) return
        try {
            MediaPlayer.create(ctx, id)?.apply {
                // Each player releases itself once playback completes, and any exception from
                // creating or starting it is swallowed.
                setOnCompletionListener { it.release() }; start()
            }
        } catch (_: Exception) {}
    }
}
