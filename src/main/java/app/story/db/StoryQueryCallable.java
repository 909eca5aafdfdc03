/*
 * Runs one prepared Room query over story rows and turns the cursor into a list, choosing the
 * mapping by queryType. With queryType 0 each row becomes a StoryEntity. With any other value the
 * query runs inside a database transaction, and each row becomes a StoryItem2 that pairs a
 * StoryEntity, which may be null, with seenAt and presentationDate dates. Both branches decode
 * columns the same way: nullable text stays null, integers become Booleans by zero or non-zero,
 * millisecond longs go through DateConverter, tags are split on commas and storyType names map to
 * AdType. On every exit the cursor is closed and the statement released, so each instance is good
 * for a single call().
 */
package app.story.db;

import android.database.Cursor;

import androidx.room.util.DBUtil;
import androidx.room.RoomSQLiteQuery;
import app.db.converter.DateConverter;
import kotlin.text.StringsKt;

import app.ads.AdType;

import com.calbedex.android_sdk.db.StorifymeDatabase_Impl;

import java.util.concurrent.Callable;

/**
 * Holds a DAO, a prepared statement and a mode number until call() runs. It implements the raw
 * Callable, so call() returns Object: an ArrayList of StoryEntity when queryType is 0, and an
 * ArrayList of StoryItem2 otherwise.
 */
public final class StoryQueryCallable implements Callable {
    /**
     * The prepared query whose rows are read. call() releases it in a finally block on both
     * branches, so the instance owns it from construction until the end of its first call().
     */
    public final RoomSQLiteQuery statement;
    /**
     * Supplies the database through its database field. Both branches cast that field to the
     * concrete database class before querying.
     */
    public final StoryDao dao;
    /**
     * Selects the mapping in call(). Only 0 picks the plain StoryEntity list. Every other value,
     * negative ones included, falls to the default branch with the transaction and StoryItem2
     * results.
     */
    public final int queryType;

    /**
     * Stores the three arguments without checking them. A null dao or statement only fails later,
     * when call() dereferences it.
     */
    public StoryQueryCallable(StoryDao dao, RoomSQLiteQuery statement, int queryType) {
        this.queryType = queryType;
        this.dao = dao;
        this.statement = statement;
    }

    /**
     * Runs the query and maps the rows. Any exception thrown while mapping, such as an unknown
     * storyType, leaves call() after the finally blocks have closed the cursor and released the
     * statement.
     */
    @Override
    public final Object call() {
        Cursor cursor;
        Object obj;
        java.util.ArrayList storyItems;
        StorifymeDatabase_Impl database;
        switch(queryType) {
            case 0:
                // Reads plain story rows.
                cursor = ((StorifymeDatabase_Impl) dao.database).query(statement);
                // The finally block below closes the cursor and then releases the statement,
                // whether the loop returns normally or throws. A second call() would run a
                // statement that has already been given back, so call each instance only once.
                try {
                    // Each column position is looked up once, by name, before the loop. Every row
                    // then reads by index, and the SELECT's column order does not matter.
                    int idIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "id");
                    int widgetIdIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "widgetId");
                    int internalTagsIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "internalTags");
                    int tagsIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "tags");
                    int contentTypeIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "contentType");
                    int handleIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "handle");
                    int nameIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "name");
                    int urlIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "url");
                    int liveIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "live");
                    int originalPosterIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "originalPoster");
                    int resizedPosterIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "resizedPoster");
                    int thumbnailIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "thumbnail");
                    int posterPortraitIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "posterPortrait");
                    int posterLandscapeIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "posterLandscape");
                    int posterSquareIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "posterSquare");
                    int contentIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "content");
                    int deeplinkIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "deeplink");
                    int publishedIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "published");
                    int publishedAtIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "publishedAt");
                    int updatedAtIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "updatedAt");
                    int storyTypeIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "storyType");
                    int positionIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "position");
                    // getCount() sizes the list up front, so it does not have to grow while rows
                    // are added. An empty result gives an empty list, not null.
                    java.util.ArrayList stories = new java.util.ArrayList(cursor.getCount());
                    // moveToNext() starts before the first row and returns false after the last,
                    // so the loop visits every row exactly once.
                    while (cursor.moveToNext()) {
                        // Declared inside the loop, so each row starts with a null position and a
                        // value from the previous row can never carry over.
                        Integer position = null;
                        // id and widgetId are read with getLong and no null check, unlike the
                        // columns below. These two are treated as always present in a story row.
                        long id = cursor.getLong(idIndex);
                        long widgetId = cursor.getLong(widgetIdIndex);
                        String internalTags = null;
                        if (!cursor.isNull(internalTagsIndex)) {
                            internalTags = cursor.getString(internalTagsIndex);
                        }
                        String tagsString = null;
                        if (!cursor.isNull(tagsIndex)) {
                            tagsString = cursor.getString(tagsIndex);
                        }
                        // tags stays null when the column is NULL. Otherwise split cuts the text
                        // at every comma with no limit: "a,b" gives [a, b], "a,,b" gives [a, , b],
                        // and an empty string gives a list holding one empty string.
                        java.util.List tags = null;
                        if (tagsString != null) {
                            tags = StringsKt.split(tagsString, new String[]{","}, false, 0);
                        }
                        String contentType = null;
                        if (!cursor.isNull(contentTypeIndex)) {
                            contentType = cursor.getString(contentTypeIndex);
                        }
                        String handle = null;
                        if (!cursor.isNull(handleIndex)) {
                            handle = cursor.getString(handleIndex);
                        }
                        String name = null;
                        if (!cursor.isNull(nameIndex)) {
                            name = cursor.getString(nameIndex);
                        }
                        String url = null;
                        if (!cursor.isNull(urlIndex)) {
                            url = cursor.getString(urlIndex);
                        }
                        Integer liveValue = null;
                        if (!cursor.isNull(liveIndex)) {
                            liveValue = cursor.getInt(liveIndex);
                        }
                        // The stored integer becomes a Boolean with three states: NULL stays null,
                        // 0 gives false, and any other value, 1 or 2 alike, gives true.
                        Boolean live = liveValue == null
                                               ? null
                                               : Boolean.valueOf(liveValue.intValue() != 0);
                        String originalPoster = null;
                        if (!cursor.isNull(originalPosterIndex)) {
                            originalPoster = cursor.getString(originalPosterIndex);
                        }
                        String resizedPoster = null;
                        if (!cursor.isNull(resizedPosterIndex)) {
                            resizedPoster = cursor.getString(resizedPosterIndex);
                        }
                        String thumbnail = null;
                        if (!cursor.isNull(thumbnailIndex)) {
                            thumbnail = cursor.getString(thumbnailIndex);
                        }
                        String posterPortrait = null;
                        if (!cursor.isNull(posterPortraitIndex)) {
                            posterPortrait = cursor.getString(posterPortraitIndex);
                        }
                        String posterLandscape = null;
                        if (!cursor.isNull(posterLandscapeIndex)) {
                            posterLandscape = cursor.getString(posterLandscapeIndex);
                        }
                        String posterSquare = null;
                        if (!cursor.isNull(posterSquareIndex)) {
                            posterSquare = cursor.getString(posterSquareIndex);
                        }
                        String content = null;
                        if (!cursor.isNull(contentIndex)) {
                            content = cursor.getString(contentIndex);
                        }
                        String deeplink = null;
                        if (!cursor.isNull(deeplinkIndex)) {
                            deeplink = cursor.getString(deeplinkIndex);
                        }
                        Integer publishedValue = null;
                        if (!cursor.isNull(publishedIndex)) {
                            publishedValue = cursor.getInt(publishedIndex);
                        }
                        Boolean published = publishedValue == null
                                               ? null
                                               : Boolean.valueOf(publishedValue.intValue() != 0);
                        Long publishedAtMillis = null;
                        if (!cursor.isNull(publishedAtIndex)) {
                            publishedAtMillis = Long.valueOf(cursor.getLong(publishedAtIndex));
                        }
                        Long updatedAtMillis = null;
                        if (!cursor.isNull(updatedAtIndex)) {
                            updatedAtMillis = Long.valueOf(cursor.getLong(updatedAtIndex));
                        }
                        // Both timestamps are kept as boxed Longs, so a NULL column reaches
                        // DateConverter.toDate as null and not as a made-up 0 millisecond value.
                        java.util.Date publishedAt = DateConverter.toDate(publishedAtMillis);
                        java.util.Date updatedAt = DateConverter.toDate(updatedAtMillis);
                        // storyType is read as text without an isNull check. A NULL column comes
                        // back as a null String, which the next check handles.
                        String storyTypeName = cursor.getString(storyTypeIndex);
                        AdType adType = null;
                        // The null check must come before the switch, because a Java switch on a
                        // null String throws NullPointerException. A NULL storyType therefore
                        // gives a null adType.
                        if (storyTypeName != null) {
                            switch (storyTypeName) {
                                case "DEFAULT" :
                                    adType = AdType.DEFAULT;
                                    break;
                                case "AD" :
                                    adType = AdType.AD;
                                    break;
                                case "CUSTOM_AD" :
                                    adType = AdType.CUSTOM_AD;
                                    break;
                                default :
                                    // Only the exact, case-sensitive names DEFAULT, AD and
                                    // CUSTOM_AD are accepted. A value such as "ad" or "BANNER"
                                    // aborts the whole query with this exception, and no partial
                                    // list is returned.
                                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + storyTypeName);
                            }
                        }
                        // NULL leaves position null. A stored 3 gives Integer 3, so callers can
                        // tell an unset position from position 0.
                        if (!cursor.isNull(positionIndex))
                        position = Integer.valueOf(cursor.getInt(positionIndex));
                        stories.add(new app.model.StoryEntity(id, widgetId, internalTags, tags, contentType,
                                handle, name, url,
                                live, originalPoster, resizedPoster,
                                thumbnail, posterPortrait, posterLandscape,
                                posterSquare, content, deeplink,
                                published, publishedAt, updatedAt,
                                adType, position
                        ));
                    }
                    // The finally block still runs after this return statement, so the list is
                    // handed back only once the cursor is closed and the statement released.
                    return stories;
                } finally {
                    cursor.close();
                    statement.release();
                }
            default :
                // Reads story items with their seen and presentation dates inside a transaction.
                database = (StorifymeDatabase_Impl) dao.database;
                // Every read below happens between beginTransaction and the endTransaction in the
                // outer finally. That pairing must stay balanced, even when mapping throws.
                database.beginTransaction();
                try {
                    // The query goes through DBUtil with this database and statement. It
                    // runs after beginTransaction, so its rows are read within the transaction.
                    cursor = DBUtil.query(database, statement, false, null);
                    // The inner try closes the cursor and releases the statement before the outer
                    // finally ends the transaction. Resources are freed first, then the
                    // transaction closes.
                    try {
                        int idIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "id");
                        int widgetIdIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "widgetId");
                        int internalTagsIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "internalTags");
                        int tagsIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "tags");
                        int contentTypeIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "contentType");
                        int handleIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "handle");
                        int nameIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "name");
                        int urlIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "url");
                        int liveIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "live");
                        int originalPosterIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "originalPoster");
                        int resizedPosterIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "resizedPoster");
                        int thumbnailIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "thumbnail");
                        int posterPortraitIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "posterPortrait");
                        int posterLandscapeIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "posterLandscape");
                        int posterSquareIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "posterSquare");
                        int contentIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "content");
                        int deeplinkIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "deeplink");
                        int publishedIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "published");
                        int publishedAtIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "publishedAt");
                        int updatedAtIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "updatedAt");
                        int storyTypeIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "storyType");
                        int positionIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "position");
                        // These two columns exist only in this branch. They belong to the
                        // StoryItem2 wrapper, not to StoryEntity, and they are read for every row,
                        // even when the story part is empty.
                        int seenAtIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "seenAt");
                        int presentationDateIndex = androidx.room.util.CursorUtil.getColumnIndex(cursor, "presentationDate");
                        // Sized by getCount() like the list in the plain branch. The list is
                        // assigned to obj only after every row has been mapped.
                        storyItems = new java.util.ArrayList(cursor.getCount());
                        // This loop has the same effect as while (moveToNext()). The break ends it
                        // after the last row, and an empty cursor ends it at once, giving an empty
                        // list.
                        while (true) {
                            app.model.StoryEntity storyEntity;
                            Long seenAtMillis;
                            Long presentationDateMillis;
                            if (!cursor.moveToNext())
                            break;
                            java.util.Date seenAt;
                            // seenAt and presentationDate are decoded the same way as publishedAt:
                            // a NULL column gives a null Long, and the Date comes from
                            // DateConverter.toDate.
                            if (cursor.isNull(seenAtIndex)) {
                                seenAtMillis = null;
                            } else {
                                seenAtMillis = Long.valueOf(cursor.getLong(seenAtIndex));
                            }
                            seenAt = DateConverter.toDate(seenAtMillis);
                            if (cursor.isNull(presentationDateIndex)) {
                                presentationDateMillis = null;
                            } else {
                                presentationDateMillis = Long.valueOf(cursor.getLong(presentationDateIndex));
                            }
                            java.util.Date presentationDate = DateConverter.toDate(presentationDateMillis);
                            // Reset for each row so that, when the story columns are all NULL, no
                            // stale position from an earlier row is left behind.
                            Integer position = null;
                            // A row with every story column null carries no story.
                            if (cursor.isNull(idIndex) && cursor.isNull(widgetIdIndex)
                                    && cursor.isNull(internalTagsIndex) && (cursor.isNull(tagsIndex)
                                    && cursor.isNull(contentTypeIndex) && cursor.isNull(handleIndex))
                                    && (cursor.isNull(nameIndex) && cursor.isNull(urlIndex) &&
                                    cursor.isNull(liveIndex) && cursor.isNull(originalPosterIndex))
                                    && cursor.isNull(resizedPosterIndex) && cursor.isNull(thumbnailIndex)
                                    && cursor.isNull(posterPortraitIndex) && cursor.isNull(posterLandscapeIndex)
                                    && cursor.isNull(posterSquareIndex) && cursor.isNull(contentIndex)
                                    && cursor.isNull(deeplinkIndex) && (cursor.isNull(publishedIndex)
                                    && cursor.isNull(publishedAtIndex) && cursor.isNull(updatedAtIndex))
                                    && cursor.isNull(storyTypeIndex) && cursor.isNull(positionIndex)) {
                                // The StoryItem2 is still created, holding a null entity and the
                                // row's seenAt and presentationDate. The result list therefore has
                                // exactly one item per cursor row.
                                storyEntity = null;
                            } else {
                                // This branch runs as soon as any one story column is non-NULL,
                                // even if that column is only position. id and widgetId are then
                                // read without null checks, the same as in the plain branch.
                                long id = cursor.getLong(idIndex);
                                long widgetId = cursor.getLong(widgetIdIndex);
                                String internalTags = null;
                                if (!cursor.isNull(internalTagsIndex))
                                internalTags = cursor.getString(internalTagsIndex);
                                String tagsString = null;
                                if (!cursor.isNull(tagsIndex))
                                tagsString = cursor.getString(tagsIndex);
                                java.util.List tags = null;
                                if (tagsString != null)
                                tags = StringsKt.split(tagsString, new String[]{","}, false, 0);
                                String contentType = null;
                                if (!cursor.isNull(contentTypeIndex))
                                contentType = cursor.getString(contentTypeIndex);
                                String handle = null;
                                if (!cursor.isNull(handleIndex))
                                handle = cursor.getString(handleIndex);
                                String name = null;
                                if (!cursor.isNull(nameIndex))
                                name = cursor.getString(nameIndex);
                                String url = null;
                                if (!cursor.isNull(urlIndex))
                                url = cursor.getString(urlIndex);
                                Integer liveValue = null;
                                if (!cursor.isNull(liveIndex))
                                liveValue = cursor.getInt(liveIndex);
                                Boolean live = liveValue == null
                                                          ? null
                                                          : Boolean.valueOf(liveValue.intValue() != 0);
                                String originalPoster = null;
                                if (!cursor.isNull(originalPosterIndex))
                                originalPoster = cursor.getString(originalPosterIndex);
                                String resizedPoster = null;
                                if (!cursor.isNull(resizedPosterIndex))
                                resizedPoster = cursor.getString(resizedPosterIndex);
                                String thumbnail = null;
                                if (!cursor.isNull(thumbnailIndex))
                                thumbnail = cursor.getString(thumbnailIndex);
                                String posterPortrait = null;
                                if (!cursor.isNull(posterPortraitIndex))
                                posterPortrait = cursor.getString(posterPortraitIndex);
                                String posterLandscape = null;
                                if (!cursor.isNull(posterLandscapeIndex))
                                posterLandscape = cursor.getString(posterLandscapeIndex);
                                String posterSquare = null;
                                if (!cursor.isNull(posterSquareIndex))
                                posterSquare = cursor.getString(posterSquareIndex);
                                String content = null;
                                if (!cursor.isNull(contentIndex))
                                content = cursor.getString(contentIndex);
                                String deeplink = null;
                                if (!cursor.isNull(deeplinkIndex))
                                deeplink = cursor.getString(deeplinkIndex);
                                Integer publishedValue = null;
                                if (!cursor.isNull(publishedIndex))
                                publishedValue = cursor.getInt(publishedIndex);
                                Boolean published = publishedValue == null
                                                       ? null
                                                       : Boolean.valueOf(publishedValue.intValue() != 0);
                                Long publishedAtMillis = null;
                                if (!cursor.isNull(publishedAtIndex))
                                publishedAtMillis = Long.valueOf(cursor.getLong(publishedAtIndex));
                                Long updatedAtMillis = null;
                                if (!cursor.isNull(updatedAtIndex))
                                updatedAtMillis = Long.valueOf(cursor.getLong(updatedAtIndex));
                                java.util.Date publishedAt = DateConverter.toDate(publishedAtMillis);
                                java.util.Date updatedAt = DateConverter.toDate(updatedAtMillis);
                                // The same storyType mapping as the plain branch: NULL gives null,
                                // and an unknown name throws. Here the exception also skips
                                // setTransactionSuccessful, so the transaction ends without being
                                // marked successful.
                                String storyTypeName = cursor.getString(storyTypeIndex);
                                AdType adType = null;
                                if (storyTypeName != null) {
                                    switch (storyTypeName) {
                                        case "DEFAULT" :
                                            adType = AdType.DEFAULT;
                                            break;
                                        case "AD" :
                                            adType = AdType.AD;
                                            break;
                                        case "CUSTOM_AD" :
                                            adType = AdType.CUSTOM_AD;
                                            break;
                                        default :
                                            throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + storyTypeName);
                                    }
                                }
                                if (!cursor.isNull(positionIndex))
                                position = Integer.valueOf(cursor.getInt(positionIndex));
                                storyEntity = new app.model.StoryEntity(id,
                                        widgetId, internalTags, tags,
                                        contentType, handle,
                                        name, url,
                                        live, originalPoster,
                                        resizedPoster, thumbnail,
                                        posterPortrait, posterLandscape,
                                        posterSquare, content,
                                        deeplink, published,
                                        publishedAt, updatedAt,
                                        adType, position
                                );
                            }
                            // Items are added in cursor order, so the list keeps whatever ORDER BY
                            // the statement uses.
                            storyItems.add(new app.story.StoryItem2(storyEntity, seenAt, presentationDate));
                        }
                        // This line is reached only after every row has been mapped without an
                        // exception, so only a complete read marks the transaction successful.
                        database.setTransactionSuccessful();
                        // The result is kept in obj and returned after both finally blocks. The
                        // cursor, the statement and the transaction are therefore all closed
                        // before the caller sees the list.
                        obj = storyItems;
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    // Always runs, balancing the beginTransaction above. If
                    // setTransactionSuccessful was never reached, the transaction ends without
                    // being marked successful.
                    database.endTransaction();
                }
                // Reached only when no exception was thrown, so obj always holds the fully built
                // storyItems list at this point.
                return obj;
        }
    }
}
