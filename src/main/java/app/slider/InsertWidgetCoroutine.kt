package app.slider

import app.model.PresentationEntity
import app.story.StoryCacheHelper
import com.calbedex.android_sdk.db.StorifymeDatabase

class InsertWidgetCoroutine(
    val widgetId: Long, val storage: SliderFragment
) {

    suspend operator fun invoke() {
        val widgetEntity = PresentationEntity(widgetId)
        (storage.storiesRepository.database as StorifymeDatabase).storyDao().insertPresentation(widgetEntity)
        // The cache receives the same entity that was just inserted into the database.
        StoryCacheHelper.cachePresentation(widgetEntity)
    }
}
