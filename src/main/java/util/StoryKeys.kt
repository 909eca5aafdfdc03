/*
 * Joins a prefix and an id; for example, "p" and 42 give "p42".
 */
package util

object StoryKeys {
    fun playbackKey(id: Long, prefix: String): String = prefix + id
}
