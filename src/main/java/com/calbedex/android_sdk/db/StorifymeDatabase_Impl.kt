/*
 * Supplies Room's plumbing for the cache by hand: an open helper whose delegate creates, drops and
 * opens the schema, an invalidation tracker over every table, a bulk clear, and lazily built DAOs
 * that all share this database. TABLES and CREATE_TABLES are the one list of the schema;
 * createAllTables, dropAllTables, clearAllTables and the tracker all walk them.
 */
package com.calbedex.android_sdk.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.story.db.BaseTemplateDao
import app.story.db.StoryDao
import app.story.db.WidgetBaseTemplateDao
import app.story.db.WidgetConfigDao_Impl

/**
 * The Room implementation of [StorifymeDatabase] (Room finds it by this name): schema, open helper
 * and the DAOs.
 */
class StorifymeDatabase_Impl : StorifymeDatabase() {
    /**
     * by lazy builds each DAO on first use with lazy's default synchronization, so every caller
     * gets the same instance.
     */
    private val storyDao by lazy { StoryDao(this) }
    private val widgetDao by lazy { WidgetConfigDao_Impl(this) }
    private val templateDao by lazy { BaseTemplateDao(this) }
    private val widgetBaseTemplateDao by lazy { WidgetBaseTemplateDao(this) }

    override fun storyDao(): StoryDao = storyDao
    override fun widgetDao(): WidgetConfigDao_Impl = widgetDao
    override fun templateDao(): BaseTemplateDao = templateDao
    override fun widgetBaseTemplateDao(): WidgetBaseTemplateDao = widgetBaseTemplateDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // VERSION goes to Room, which compares it with the version stored in the file to choose
        // between create, open and migrate.
        val delegate = object : RoomOpenHelper.Delegate(VERSION) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // Tables first, then room_master_table with IDENTITY_HASH under row id 42, the
                // fixed row Room reads back on later opens to check the schema identity.
                for (sql in CREATE_TABLES) db.execSQL(sql)
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // IF EXISTS lets the loop finish even when some tables were never created.
                for (table in TABLES) db.execSQL("DROP TABLE IF EXISTS `$table`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Keeps the open connection and starts table-change tracking on it, as Room
                // expects on every open.
                mDatabase = db
                internalInitInvalidationTracker(db)
            }

            // Always reports the schema valid; no column check runs on open.
            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }
        // The same hash is passed as identity and legacy hash, so a file stamped with
        // IDENTITY_HASH opens, while one with another hash makes RoomOpenHelper throw on open.
        val callback = RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH)
        // The configured factory builds the real SQLite helper, with RoomOpenHelper as its
        // callback for create, upgrade and open.
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * Tracking every table lets Room notify observers after a write to any of them.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, *TABLES)

    override fun clearAllTables() {
        // Throws on the main thread unless the database was built to allow main-thread queries.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            // One transaction for all deletes: either every table is emptied or, when an exception
            // escapes, none is.
            beginTransaction()
            for (table in TABLES) db.execSQL("DELETE FROM `$table`")
            // Without this mark, endTransaction rolls back every delete.
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    companion object {
        /**
         * Raising VERSION without a migration makes Room fail on open, or wipe the data when
         * destructive migration is enabled.
         */
        const val VERSION = 1
        /**
         * Stored in room_master_table; changing it makes existing files fail the identity check on
         * open.
         */
        const val IDENTITY_HASH = "storifyme-cache-1"
        /**
         * Each table named once; dropAllTables, clearAllTables and the tracker use this list, so a
         * new table must be added here as well as to CREATE_TABLES.
         */
        val TABLES = arrayOf("widgets", "configurations", "adConfigs", "fonts", "stories", "seen", "presentation", "widgetBaseTemplate", "templates")
        /**
         * stories keys on (id, widgetId), so one story can be cached once per widget; seen and
         * presentation key on storyId alone, so a story has one seen and one presentation date
         * across all widgets, and widgetBaseTemplate and templates are keyed by id.
         */
        val CREATE_TABLES = arrayOf(
            "CREATE TABLE IF NOT EXISTS `widgets` (`id` INTEGER NOT NULL, `accountId` TEXT, `arrowStyle` TEXT, `autoplay` INTEGER NOT NULL, `autoplayDelay` INTEGER NOT NULL, `backgroundColor` TEXT, `itemEffect` TEXT, `name` TEXT, `openLinksInModal` INTEGER NOT NULL, `openLinksInModalDesktop` INTEGER NOT NULL, `planName` TEXT, `published` INTEGER NOT NULL, `showTitle` INTEGER NOT NULL, `skipBookend` INTEGER NOT NULL, `tags` TEXT, `contentType` TEXT, `defaultDirection` TEXT, `type` INTEGER NOT NULL, `experienceType` TEXT, `widgetTitle` TEXT, `updatedAt` INTEGER, `additionalProps` TEXT, `altCdnUrls` TEXT, `gridColumnsCount` INTEGER, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `configurations` (`widgetId` INTEGER NOT NULL, `background` TEXT, `itemImgHeight` INTEGER NOT NULL, `itemImgWidth` INTEGER NOT NULL, `itemRadius` INTEGER NOT NULL, `itemRadiusUnit` TEXT, `itemFontSize` INTEGER NOT NULL, `itemColor` TEXT, `itemTextAlign` TEXT, `itemTitleShow` INTEGER NOT NULL, `itemBorderWidth` INTEGER NOT NULL, `itemBorderColor` TEXT, `itemBorderPadding` INTEGER NOT NULL, `itemOverlayColor` TEXT, `itemOverlayOpacity` INTEGER NOT NULL, `itemSeenOpacity` INTEGER NOT NULL, `itemSeenBorderColor` TEXT, `itemSeenBorderWidth` INTEGER NOT NULL, `itemMarkAsSeen` INTEGER NOT NULL, `itemLiveLabel` TEXT, `itemLiveBackground` TEXT, `itemLiveColor` TEXT, `itemLiveLabelSize` INTEGER NOT NULL, `itemLiveBorderWidth` INTEGER NOT NULL, `itemLiveBorderColor` TEXT, `itemLiveLabelPosition` TEXT, `itemNewLabelShow` INTEGER NOT NULL, `itemNewLabel` TEXT, `itemNewBackground` TEXT, `itemNewColor` TEXT, `itemNewLabelPosition` TEXT, `itemNewLabelSize` INTEGER NOT NULL, `borderRadius` INTEGER NOT NULL, `borderWidth` INTEGER NOT NULL, `borderColor` TEXT, `title` TEXT, `showTitle` INTEGER NOT NULL, `titleSize` INTEGER NOT NULL, `titleColor` TEXT, `storyTextPosition` TEXT, `verticalSpacing` INTEGER NOT NULL, `horizontalSpacing` INTEGER NOT NULL, `itemsGap` INTEGER NOT NULL, `headerBorderSize` INTEGER NOT NULL, `headerBorderColor` TEXT, `headerAlign` TEXT, `modalBackground` TEXT, `modalBtnWidth` INTEGER NOT NULL, `modalBtnHeight` INTEGER NOT NULL, `modalBtnBackground` TEXT, `modalBtnFill` TEXT, PRIMARY KEY(`widgetId`))",
            "CREATE TABLE IF NOT EXISTS `adConfigs` (`widgetId` INTEGER NOT NULL, `provider` TEXT, `startAdsAt` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `maxCount` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `adLabel` TEXT, `adLabelBackground` TEXT, `adLabelColor` TEXT, `allowAdSkip` INTEGER NOT NULL, `minAutoAdvance` INTEGER NOT NULL, `adLabelFontSize` INTEGER NOT NULL, `adUnitPath` TEXT, PRIMARY KEY(`widgetId`))",
            "CREATE TABLE IF NOT EXISTS `fonts` (`widgetId` INTEGER NOT NULL, `configProperty` TEXT NOT NULL, `type` TEXT, `family` TEXT, `fontId` TEXT, PRIMARY KEY(`widgetId`, `configProperty`))",
            "CREATE TABLE IF NOT EXISTS `stories` (`id` INTEGER NOT NULL, `widgetId` INTEGER NOT NULL, `internalTags` TEXT, `tags` TEXT, `contentType` TEXT, `handle` TEXT, `name` TEXT, `url` TEXT, `live` INTEGER, `originalPoster` TEXT, `resizedPoster` TEXT, `thumbnail` TEXT, `posterPortrait` TEXT, `posterLandscape` TEXT, `posterSquare` TEXT, `content` TEXT, `deeplink` TEXT, `published` INTEGER, `publishedAt` INTEGER, `updatedAt` INTEGER, `storyType` TEXT, `position` INTEGER, PRIMARY KEY(`id`, `widgetId`))",
            "CREATE TABLE IF NOT EXISTS `seen` (`storyId` INTEGER NOT NULL, `seenAt` INTEGER, PRIMARY KEY(`storyId`))",
            "CREATE TABLE IF NOT EXISTS `presentation` (`storyId` INTEGER NOT NULL, `presentationDate` INTEGER, PRIMARY KEY(`storyId`))",
            "CREATE TABLE IF NOT EXISTS `widgetBaseTemplate` (`id` INTEGER NOT NULL, `mode` TEXT, `baseWidgetJsUrl` TEXT, `baseTemplateLastHash` TEXT, `hasNext` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `templates` (`id` INTEGER NOT NULL, `html` TEXT NOT NULL, PRIMARY KEY(`id`))",
        )
    }
}
