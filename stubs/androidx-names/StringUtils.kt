// Shim: Kotlin's CharSequence.split(vararg delimiters) under the name app.util.StringUtils.split used by StoryQueryCallable.
package app.util

object StringUtils {
    @JvmStatic
    fun split(text: String, delimiters: Array<String>): List<String> = text.split(*delimiters)
}
