// Shim: Kotlin's Iterable.joinToString (its $default form) under the obfuscated name I8.h_2.c0 used by StoryInsertAdapter.
package I8

object h_2 {
    @JvmStatic
    fun c0(items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?, truncated: CharSequence?, mask: Int) =
        items.joinToString(separator, prefix ?: "", postfix ?: "", truncated = truncated ?: "...")
}
