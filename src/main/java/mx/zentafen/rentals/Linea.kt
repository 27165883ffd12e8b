/*
 * Immutable value holding a tipo, a ref and an integer qty.
 */
package mx.zentafen.rentals

data class Linea(val tipo: String, val ref: String, val qty: Int)
