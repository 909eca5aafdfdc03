package monetize

import app.story.StoryItem2

/**
 * Predicate over the held item and the argument: both stories must share an id. In mode 0 their
 * updatedAt must also differ.
 */
class ItemMatcher(
    val item: StoryItem2,
    val mode: Int,
): (StoryItem2) -> Boolean {
    override fun invoke(other: StoryItem2): Boolean {
        return when (mode) {
            // Mode 0: true if the IDs match and the update dates differ.
            0 -> item.story.id == other.story.id && item.story.updatedAt != other.story.updatedAt

            // Any other mode: true if the IDs match.
            else -> item.story.id == other.story.id
        }
    }
}
