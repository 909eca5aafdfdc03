/*
 * Marks a story as seen, stamping seenAt at construction. equals and hashCode use storyId and
 * seenAt, so repeat marks of one story differ unless built in the same millisecond.
 */
package app.model

import java.util.Date

class SeenEntity(
  val storyId: Long,
) {
  val seenAt: Date = Date()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SeenEntity) return false
    if (storyId != other.storyId) return false
    if (seenAt != other.seenAt) return false

    return true
  }

  override fun hashCode(): Int {
    var result = storyId.hashCode()
    result = 31 * result + seenAt.hashCode()
    return result
  }

  override fun toString(): String {
    return "SeenEntity(storyId=$storyId, seenAt=$seenAt)"
  }
}
