/*
 * Maps a Choque to its texto, usable wherever a function value is expected.
 */
package mx.zentafen.rentals

internal val choqueTexto = { c: Choque -> c.texto }
