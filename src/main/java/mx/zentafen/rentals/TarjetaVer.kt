/*
 * Deferred detail view for a card's rental; throws if id is absent.
 */
package mx.zentafen.rentals

import android.view.View

internal class TarjetaVer(private val activity: MainActivity, private val r: Map<String, String>) : () -> View {
    override fun invoke(): View = activity.renta(r["id"]!!)
}
