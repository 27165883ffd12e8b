/*
 * Declares an empty internal object with no members or state.
 */
package mx.zentafen.rentals

internal object ExternalSyntheticBackportWithForwarding0
