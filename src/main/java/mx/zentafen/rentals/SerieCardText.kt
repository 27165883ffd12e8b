/*
 * Reads a line's serie for card display, or an empty string when the key is missing.
 */
package mx.zentafen.rentals

internal val serieCardText = { li: Map<String, String> -> li["serie"] ?: "" }
