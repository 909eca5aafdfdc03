/*
 * Each update scans StoryCache.stories and swaps in a copied item with the new date, leaving other
 * fields as they were.
 */
package app.story

import app.model.PresentationEntity
import app.model.SeenEntity
import app.slider.StoryCache

/**
 * Keeps the cached stories in step with the seen and presentation rows just stored.
 */
object StoryCacheHelper {
    // The attached stories widgets (StoriesView registers itself while attached).
    val stories = ArrayList<app.stories2.StoriesView>()

    fun cacheSeen(seen: SeenEntity) = update(seen.storyId) { it.copy(seenAt = seen.seenAt) }

    fun cachePresentation(presentation: PresentationEntity) =
        update(presentation.storyId) { it.copy(presentationDate = presentation.presentationDate) }

    private fun update(storyId: Long, change: (StoryItem2) -> StoryItem2) {
        val stories = StoryCache.stories
        // Every entry with the id is replaced, not just the first; no match leaves the list
        // unchanged.
        for (index in stories.indices) {
            val item = stories[index]
            if (item.story.id == storyId) {
                // queryParams is declared in the class body, so copy does not carry it and it is
                // set again by hand.
                stories[index] = change(item).also { it.queryParams = item.queryParams }
            }
        }
    }
}
