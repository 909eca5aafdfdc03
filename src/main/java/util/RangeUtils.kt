/*
 * Holds a mutable, global log level that starts at 0.
 */
package util

/** Log verbosity of the inline plugin: android.util.Log levels; verbose logs are written from 2 (VERBOSE) up. */
object RangeUtils {
    var logLevel: Int = 0
}
