/*
 * Records that a story was presented: builds one presentation row for the id, writes it through
 * the story DAO's transactional insert, then copies its date into the in-memory story cache. The
 * write is awaited first, so a failed insert throws before the cache changes.
 */
package app.slider

import app.model.PresentationEntity
import app.story.StoryCacheHelper
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity

suspend fun recordStoryPresented(storyId: Long, activity: CalbedexMeHandlerActivity) {
    val presentationEntity = PresentationEntity(storyId)
    // This cast throws ClassCastException if the repository database is not a StorifymeDatabase.
    val dao = (activity.storiesRepository.database as StorifymeDatabase).presentationDao()
    // Insert the presentation row
    dao.insertPresentation(presentationEntity)
    // The same presentationEntity instance goes to both the DAO task and the cache.
    StoryCacheHelper.cachePresentation(presentationEntity)
}
