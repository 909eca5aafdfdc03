/*
 * The abstract Room database whose DAO getters StorifymeDatabase_Impl fills; presentationDao and
 * adConfigDao are plain aliases that return the same DAO objects as storyDao and widgetDao.
 */
package com.calbedex.android_sdk.db

import androidx.room.RoomDatabase
import app.story.db.BaseTemplateDao
import app.story.db.StoryDao
import app.story.db.WidgetBaseTemplateDao
import app.story.db.WidgetConfigDao_Impl

/**
 * The SDK's Room cache: widgets with their configuration, ad settings and fonts, stories with their
 * seen and presentation dates, the page meta and the base story template.
 */
abstract class StorifymeDatabase : RoomDatabase() {
    abstract fun storyDao(): StoryDao

    /** Presentation rows are written by the story DAO. */
    fun presentationDao(): StoryDao = storyDao()

    abstract fun widgetDao(): WidgetConfigDao_Impl

    /** Ad settings are read by the widget DAO. */
    fun adConfigDao(): WidgetConfigDao_Impl = widgetDao()

    abstract fun templateDao(): BaseTemplateDao

    abstract fun widgetBaseTemplateDao(): WidgetBaseTemplateDao

    /** Also the lock the single instance is built under. */
    companion object {
        /**
         * Volatile makes an instance set under the lock visible to other threads at once, so a
         * reader outside the lock sees the finished database.
         */
        @Volatile
        var instance: StorifymeDatabase? = null
    }
}
