/*
 * A code converts back to its state as values()[code - 1].
 */
package app.shared

/**
 * Codes 1 (muted) and 2 (unmuted) are ordinal + 1.
 */
enum class SoundState {
    MUTED, UNMUTED
}
