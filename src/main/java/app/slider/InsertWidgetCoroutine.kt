/*
 * Records a presentation for one story by inserting it through the fragment repository's database
 * and then caching that same entity.
 */
package app.slider

import app.model.PresentationEntity
import app.story.StoryCacheHelper
import com.calbedex.android_sdk.db.StorifymeDatabase

class InsertWidgetCoroutine(
    val storyId: Long, val fragment: SliderFragment
) {

    suspend operator fun invoke() {
        val presentation = PresentationEntity(storyId)
        (fragment.storiesRepository.database as StorifymeDatabase).storyDao().insertPresentation(presentation)
        // Runs only after the suspending insert returns, so a failed insert leaves nothing cached.
        StoryCacheHelper.cachePresentation(presentation)
    }
}
