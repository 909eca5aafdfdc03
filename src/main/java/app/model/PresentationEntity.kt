/*
 * Records that a story was presented, stamping presentationDate with the creation time. Equality
 * and hashing combine storyId with that timestamp, so two records for one story match only when
 * created in the same millisecond.
 */
package app.model

import java.util.Date

class PresentationEntity(
  val storyId: Long,
) {
  val presentationDate: Date = Date()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PresentationEntity) return false
    if (storyId != other.storyId) return false
    if (presentationDate != other.presentationDate) return false
    return true
  }

  override fun hashCode(): Int {
    var result = storyId.hashCode()
    result = 31 * result + presentationDate.hashCode()
    return result
  }

  override fun toString(): String {
    return "PresentationEntity(storyId=$storyId, presentationDate=$presentationDate)"
  }
}
