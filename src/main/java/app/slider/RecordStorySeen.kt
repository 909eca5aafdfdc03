/*
 * Records that a story was seen in three ordered steps: the seen row is stored through the
 * repository, its date is copied into the story cache, then the notification controller hears of
 * it. The story item sent out carries only the id, so a listener can rely on nothing else in it.
 */
package app.slider

import app.ads.AdType
import app.story.StoryItem2
import app.model.SeenEntity
import app.model.StoryEntity
import calbedex.sdk.CalbedexMeManager
import app.story.StoryCacheHelper
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity

suspend fun recordStorySeen(storyId: Long, activity: CalbedexMeHandlerActivity) {
    val seenEntity = SeenEntity(storyId)
    // If insertSeen throws, the cache is not updated and no notification is sent.
    activity.storiesRepository.insertSeen(seenEntity)
    StoryCacheHelper.cacheSeen(seenEntity)

    // Only storyId carries real data; every other field is empty, null, -1 or AdType.DEFAULT.
    val storyEntity = StoryEntity(
        storyId, -1L, "", emptyList(), "", null, null, null, null,
        null, null, null, null, null, null, "", null, null, null, null,
        AdType.DEFAULT, null
    )
    // The item has no seen or presentation date, and the position reported with it is -1.
    val storyItem = StoryItem2(storyEntity, null, null)
    // When notificationController is null, nobody is notified.
    CalbedexMeManager.instance.notificationController?.onStoryLoaded(storyItem, -1)
}
