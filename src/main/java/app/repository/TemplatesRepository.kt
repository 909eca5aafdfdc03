/*
 * Call this after the page meta is stored: with no meta row, or an empty URL, it returns without a
 * request.
 */
package app.repository

import ads.config.NetworkConfig
import app.model.BaseTemplate
import com.calbedex.android_sdk.db.StorifymeDatabase

/**
 * The base story template: fetched from the stored page meta's baseWidgetJsUrl and kept as the one
 * BaseTemplate row that StoryFragment fills with the slides.
 */
class TemplatesRepository(private val db: StorifymeDatabase) {

    suspend fun loadTemplates() {
        val meta = db.widgetBaseTemplateDao().load() ?: return
        if (meta.baseWidgetJsUrl.isEmpty()) return
        val html = NetworkConfig().requestSettings.get(meta.baseWidgetJsUrl, null)
        // The fetched HTML is always written under id 1.
        db.templateDao().insert(BaseTemplate(1L, html))
    }
}
