// Stand-in for the library precondition helper (checkNotNull with a message) that the merged
// fragment R.DispatchTask calls.
package app.util

object Preconditions {
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
