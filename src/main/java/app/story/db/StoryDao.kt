/*
 * Reads and writes the story cache tables through Room by hand: the three insertion adapters share
 * one class picked by kind (0 stories, 1 seen, 2 presentation), writes go through write so each
 * runs in its own transaction, and reads build a bound query with storiesQuery and run it with
 * StoryQueryCallable.
 */
package app.story.db

import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.query
import app.model.PresentationEntity
import app.model.SeenEntity
import app.story.StoryItem2
import com.calbedex.android_sdk.db.StorifymeDatabase_Impl
import java.util.concurrent.Callable

/**
 * The story DAO: cached stories of a widget (stored per widget, tags and content type) and the
 * seen / presentation dates of stories.
 */
class StoryDao(@JvmField val database: StorifymeDatabase_Impl) {
    private val storyInsertion = StoryInsertAdapter(this, database, 0)
    private val seenInsertion = StoryInsertAdapter(this, database, 1)
    private val presentationInsertion = StoryInsertAdapter(this, database, 2)

    suspend fun insertStories(stories: List<Any>) = write(database) { storyInsertion.insert(stories) }

    suspend fun insertSeen(seen: SeenEntity) = write(database) { seenInsertion.insert(seen) }

    suspend fun insertPresentation(presentation: PresentationEntity) = write(database) { presentationInsertion.insert(presentation) }

    /** Replaces the widget's stories cached for these tags and content type by [stories]. */
    suspend fun deleteOldStories(widgetId: Long, stories: List<Any>, tags: String, contentType: String) = write(database) {
        // The delete and the insert share one transaction, so if the insert throws the delete is
        // rolled back and the old stories stay.
        database.openHelper.writableDatabase.execSQL(
            "DELETE FROM `stories` WHERE `widgetId` = ? AND `internalTags` = ? AND `contentType` = ?",
            arrayOf<Any>(widgetId, tags, contentType)
        )
        storyInsertion.insert(stories)
    }

    /** The cached stories in position order, with the dates they were seen and presented. */
    suspend fun getStoryItems(widgetId: Long, tags: String, contentType: String): List<StoryItem2> {
        // LEFT JOINs keep stories with no seen or presentation row, giving null dates; both tables
        // key on storyId, so each story yields at most one row.
        val query = storiesQuery(
            "SELECT `stories`.*, `seen`.`seenAt`, `presentation`.`presentationDate` FROM `stories` " +
                "LEFT JOIN `seen` ON `seen`.`storyId` = `stories`.`id` LEFT JOIN `presentation` ON `presentation`.`storyId` = `stories`.`id`",
            widgetId, tags, contentType
        )
        @Suppress("UNCHECKED_CAST")
        return CoroutinesRoom.execute(database, true, createCancellationSignal(), StoryQueryCallable(this, query, 1)) as List<StoryItem2>
    }

    private fun storiesQuery(select: String, widgetId: Long, tags: String, contentType: String): RoomSQLiteQuery {
        // 3 is the count of placeholders bound below; the select is prepended so WHERE and ORDER
        // BY apply to the joined query.
        val query = RoomSQLiteQuery.acquire(
            "$select WHERE `stories`.`widgetId` = ? AND `stories`.`internalTags` = ? AND `stories`.`contentType` = ? ORDER BY `stories`.`position`", 3
        )
        // Bind indexes start at 1 and follow the placeholders' order: widget id, tags, content
        // type.
        query.bindLong(1, widgetId)
        query.bindString(2, tags)
        query.bindString(3, contentType)
        return query
    }
}

/** Runs [block] in a transaction on Room's transaction thread, as Room's suspend writes do. */
internal suspend fun write(database: RoomDatabase, block: () -> Unit) {
    // true asks Room for its transaction executor; runInTransaction then commits when block
    // returns and rolls back when it throws.
    CoroutinesRoom.execute(database, true, Callable { database.runInTransaction(Runnable(block)) })
}
