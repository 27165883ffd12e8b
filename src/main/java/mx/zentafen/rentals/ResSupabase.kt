/*
 * Carries an outcome with a message; updatedAt and itemsCount default to zero when omitted.
 */
package mx.zentafen.rentals

data class ResSupabase(val ok: Boolean, val msg: String, val updatedAt: Long = 0L, val itemsCount: Int = 0)
