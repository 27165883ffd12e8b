/*
 * IOException that carries a numeric code along with its message.
 */
package mx.zentafen.rentals

import java.io.IOException

class GError(val code: Int, msg: String) : IOException(msg)
