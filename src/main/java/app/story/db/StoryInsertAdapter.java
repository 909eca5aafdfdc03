/*
 * Writes story, seen and presentation entities into their tables by turning each field into a
 * SQLite value. Booleans become 1 or 0, dates become epoch milliseconds, the tag list becomes one
 * comma-joined string and the story type enum becomes its name. Every null becomes SQL NULL. The
 * same kind value decides both the SQL text and which entity class bind() casts its argument to,
 * so an adapter built for one table accepts only that table's entity.
 */
package app.story.db;

import app.model.PresentationEntity;
import app.model.SeenEntity;
import app.model.StoryEntity;
import app.ads.AdType;

import com.calbedex.android_sdk.db.StorifymeDatabase_Impl;

import java.util.Date;

import android.text.TextUtils;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Binds one entity into one of three INSERT OR REPLACE statements chosen by kind. createQuery() and bind() must
 * switch on kind the same way, because bind() fills exactly the placeholders of the SQL text that createQuery()
 * returns.
 */
public final class StoryInsertAdapter extends EntityInsertionAdapter<Object> {

    // 0 = stories, 1 = seen, anything else = presentation
    public final int kind;
    public final StoryDao dao;

    /**
     * super(database) ties the adapter to the database whose statements it compiles. kind is
     * final, so one instance always serves the same table.
     */
    public StoryInsertAdapter(StoryDao dao, StorifymeDatabase_Impl database, int kind) {
        super(database);
        this.kind = kind;
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        // Each column list fixes the placeholder numbering used in bind(): for stories, id is 1 and
        // position is 22. Under INSERT OR REPLACE, an existing row that conflicts on a unique key
        // is removed and the new row is written in its place, so reinserting overwrites instead of
        // failing.
        switch (kind) {
            case 0:
                // Twenty-two columns and twenty-two question marks. Adding a column means
                // extending this list, the VALUES list and the binds in bind(), all in the same
                // order.
                return "INSERT OR REPLACE INTO `stories` (`id`,`widgetId`,`internalTags`,`tags`,"
                        + "`contentType`,`handle`,`name`,`url`,`live`,`originalPoster`,"
                        + "`resizedPoster`,`thumbnail`,`posterPortrait`,`posterLandscape`,"
                        + "`posterSquare`,`content`,`deeplink`,`published`,`publishedAt`,"
                        + "`updatedAt`,`storyType`,`position`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                        + "?,?,?,?,?,?)";
            case 1:
                return "INSERT OR REPLACE INTO `seen` (`storyId`,`seenAt`) VALUES (?,?)";
            default:
                return "INSERT OR REPLACE INTO `presentation` (`storyId`,`presentationDate`) VALUES (?,?)";
        }
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // The kind 0 case fills 22 placeholders; every other kind fills two.
        switch (kind) {
            case 0: {
                // The cast throws ClassCastException if an entity meant for another table is
                // passed for this kind.
                StoryEntity entity = (StoryEntity) value;
                // id and widgetId are bound with no null check, so they always get a number; every
                // later column may be NULL.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getWidgetId());
                String internalTags = entity.getInternalTags();
                if (internalTags == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, internalTags);
                }
                // Flattens the list into one column: tags "news" and "sport" become "news,sport".
                // A null list binds NULL.
                String joined = entity.getTags() != null
                        ? TextUtils.join(",", entity.getTags())
                        : null;
                if (joined == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, joined);
                }
                String contentType = entity.getContentType();
                if (contentType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, contentType);
                }
                String handle = entity.getHandle();
                if (handle == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, handle);
                }
                String name = entity.getName();
                if (name == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, name);
                }
                String url = entity.getUrl();
                if (url == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, url);
                }
                Boolean live = entity.getLive();
                // A nullable Boolean maps to three states: true to 1, false to 0 and null to SQL
                // NULL.
                Integer liveFlag = live != null ? (live ? 1 : 0) : null;
                if (liveFlag == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, liveFlag);
                }
                String originalPoster = entity.getOriginalPoster();
                if (originalPoster == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, originalPoster);
                }
                String resizedPoster = entity.getResizedPoster();
                if (resizedPoster == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, resizedPoster);
                }
                String thumbnail = entity.getThumbnail();
                if (thumbnail == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, thumbnail);
                }
                String posterPortrait = entity.getPosterPortrait();
                if (posterPortrait == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, posterPortrait);
                }
                String posterLandscape = entity.getPosterLandscape();
                if (posterLandscape == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, posterLandscape);
                }
                String posterSquare = entity.getPosterSquare();
                if (posterSquare == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, posterSquare);
                }
                String content = entity.getContent();
                if (content == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, content);
                }
                String deeplink = entity.getDeeplink();
                if (deeplink == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, deeplink);
                }
                Boolean published = entity.getPublished();
                Integer publishedFlag = published != null ? (published ? 1 : 0) : null;
                if (publishedFlag == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindLong(18, publishedFlag);
                }
                Date publishedAt = entity.getPublishedAt();
                // Stored as milliseconds since the epoch from Date.getTime(); a null date binds
                // NULL, not 0.
                Long publishedAtMillis = publishedAt != null ? publishedAt.getTime() : null;
                if (publishedAtMillis == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, publishedAtMillis);
                }
                Date updatedAt = entity.getUpdatedAt();
                Long updatedAtMillis = updatedAt != null ? updatedAt.getTime() : null;
                if (updatedAtMillis == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, updatedAtMillis);
                }
                AdType storyType = entity.getStoryType();
                if (storyType == null) {
                    statement.bindNull(21);
                } else {
                    String storyTypeName;
                    // Writes the constant's name, so the stored text is DEFAULT, AD or CUSTOM_AD.
                    switch (storyType) {
                        case DEFAULT:
                            storyTypeName = "DEFAULT";
                            break;
                        case AD:
                            storyTypeName = "AD";
                            break;
                        case CUSTOM_AD:
                            storyTypeName = "CUSTOM_AD";
                            break;
                        default:
                            // A constant outside the three mapped ones stops binding here, so
                            // placeholder 22 is never reached.
                            throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: "
                                    + storyType);
                    }
                    statement.bindString(21, storyTypeName);
                }
                // Last placeholder for stories; the Integer's int value widens to the long that
                // bindLong takes. Each branch returns right after its final bind.
                Integer position = entity.getPosition();
                if (position == null) {
                    statement.bindNull(22);
                    return;
                } else {
                    statement.bindLong(22, position.intValue());
                    return;
                }
            }
            case 1: {
                // Seen rows: storyId goes to placeholder 1 and seenAt to placeholder 2, matching
                // the seen column list.
                SeenEntity entity = (SeenEntity) value;
                statement.bindLong(1, entity.getStoryId());
                Date seenAt = entity.getSeenAt();
                Long seenAtMillis = seenAt != null ? seenAt.getTime() : null;
                if (seenAtMillis == null) {
                    statement.bindNull(2);
                    return;
                } else {
                    statement.bindLong(2, seenAtMillis.longValue());
                    return;
                }
            }
            default: {
                // Any kind other than 0 and 1 lands here, so the value must be a
                // PresentationEntity.
                PresentationEntity entity = (PresentationEntity) value;
                statement.bindLong(1, entity.getStoryId());
                Date presentationDate = entity.getPresentationDate();
                // Same date rule as seenAt: milliseconds, or NULL when the date is missing.
                Long presentationDateMillis = presentationDate != null ? presentationDate.getTime() : null;
                if (presentationDateMillis == null) {
                    statement.bindNull(2);
                    return;
                } else {
                    statement.bindLong(2, presentationDateMillis.longValue());
                    return;
                }
            }
        }
    }
}
