/*
 * isSeen is true once seenAt is set; isNew is true only when story.live is true, so a null live
 * counts as false.
 */
package app.story

import app.model.StoryEntity
import java.util.Date

/**
 * A cached story with the dates it was seen and presented (null when it never was).
 */
data class StoryItem2(
    val story: StoryEntity,
    val seenAt: Date?,
    val presentationDate: Date?
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var queryParams: String? = null

    val isSeen: Boolean
        get() = seenAt != null

    val isNew: Boolean
        get() = story.live == true
}
