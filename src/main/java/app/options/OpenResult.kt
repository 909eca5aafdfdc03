/*
 * A two-state result, SUCCESS or NOT_FOUND, with no further detail.
 */
package app.options

enum class OpenResult {
    SUCCESS, NOT_FOUND
}
