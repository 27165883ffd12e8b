/*
 * Plain record pairing a type and reference with text.
 */
package mx.zentafen.rentals

data class Choque(val tipo: String, val ref: String, val texto: String)
