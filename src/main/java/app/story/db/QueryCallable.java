/*
 * Runs one of two prepared Room queries inside a database transaction and turns the first result
 * row into a model object. Kind 0 reads an ads configuration row into an AdsConfigEntity, or null
 * when the query returns nothing. Any other kind reads a widget row, collects every widget id from
 * the cursor into keyed maps, and hands those maps to the DAO's loaders for configurations, ad
 * configs and fonts. It then combines the widget with the values found under its id into a
 * PayloadTheme. In both branches the cursor is closed, the query released and the transaction
 * ended, whether reading succeeds or throws.
 */
package app.story.db;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.db.converter.DateConverter;
import app.model.AdsConfigEntity;
import app.model.ConfigurationEntity;
import app.model.WidgetEntity;
import app.relation.PayloadTheme;
import app.ads.AdProvider;

import com.calbedex.android_sdk.db.StorifymeDatabase_Impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Raw Callable, so call() returns Object; the caller must cast the result to AdsConfigEntity or
 * PayloadTheme to match the kind it passed in.
 */
public final class QueryCallable implements Callable {
    /**
     * Owned by this callable once call() runs: both branches release it on the success path and on
     * the failure path.
     */
    public final RoomSQLiteQuery query;
    /**
     * Supplies the database, cast to the generated StorifymeDatabase_Impl, and for the widget kind
     * also the relation loaders that fill the keyed maps.
     */
    public final WidgetConfigDao_Impl source;
    // 0 = ads config query, anything else = widget with its relations
    public final int kind;

    public QueryCallable(WidgetConfigDao_Impl source, RoomSQLiteQuery query, int kind) {
        this.kind = kind;
        this.source = source;
        this.query = query;
    }

    @Override
    public Object call() throws JSONException {
        // Only the value 0 is tested; 1, -1 or any other number takes the widget branch.
        switch (kind) {
            case 0: {
                WidgetConfigDao_Impl dao = source;
                StorifymeDatabase_Impl database = (StorifymeDatabase_Impl) dao.database;
                // beginTransaction() is matched by endTransaction() on both the normal and the exceptional exit. setTransactionSuccessful() is
                // reached only after every row was read without throwing, so a conversion error
                // never reaches it.
                database.beginTransaction();

                // Declared outside the try so it is still in scope for the return after
                // endTransaction().
                AdsConfigEntity entity;
                try {
                    RoomSQLiteQuery statement = query;
                    // false is Room's maybe-copy flag, so the cursor is used as returned; this
                    // branch reads at most one row and never rewinds.
                    Cursor cursor = DBUtil.query(database, statement, false, null);

                    // On both paths the cursor is closed and release() is called on the statement. On
                    // failure this happens before the outer catch runs endTransaction() and rethrows.
                    try {
                        // Each lookup throws if the named column is missing from the result, so a
                        // query that drops a column fails here, before any row is read, and still
                        // goes through the cleanup below.
                        int widgetIdIdx = CursorUtil.getColumnIndexOrThrow(cursor, "widgetId");
                        int providerIdx = CursorUtil.getColumnIndexOrThrow(cursor, "provider");
                        int startAdsAtIdx = CursorUtil.getColumnIndexOrThrow(cursor, "startAdsAt");
                        int frequencyIdx = CursorUtil.getColumnIndexOrThrow(cursor, "frequency");
                        int maxCountIdx = CursorUtil.getColumnIndexOrThrow(cursor, "maxCount");
                        int enabledIdx = CursorUtil.getColumnIndexOrThrow(cursor, "enabled");
                        int adLabelIdx = CursorUtil.getColumnIndexOrThrow(cursor, "adLabel");
                        int adLabelBackgroundIdx = CursorUtil.getColumnIndexOrThrow(cursor, "adLabelBackground");
                        int adLabelColorIdx = CursorUtil.getColumnIndexOrThrow(cursor, "adLabelColor");
                        int allowAdSkipIdx = CursorUtil.getColumnIndexOrThrow(cursor, "allowAdSkip");
                        int minAutoAdvanceIdx = CursorUtil.getColumnIndexOrThrow(cursor, "minAutoAdvance");
                        int adLabelFontSizeIdx = CursorUtil.getColumnIndexOrThrow(cursor, "adLabelFontSize");
                        int adUnitPathIdx = CursorUtil.getColumnIndexOrThrow(cursor, "adUnitPath");

                        // Only the first row is used: an empty result gives null instead of
                        // throwing, and any further rows are ignored.
                        if (!cursor.moveToFirst()) {
                            entity = null;
                        } else {
                            long widgetId = cursor.getLong(widgetIdIdx);
                            String providerStr = cursor.getString(providerIdx);
                            
                            // A NULL provider column leaves provider null; non-null text must
                            // match one of the four names exactly, case included, so "admanager"
                            // falls to the default case.
                            AdProvider provider = null;
                            if (providerStr != null) {
                                switch (providerStr) {
                                    case "ADMANAGER":
                                        provider = AdProvider.ADMANAGER;
                                        break;
                                    case "ADSENSE":
                                        provider = AdProvider.ADSENSE;
                                        break;
                                    case "STORIFYME":
                                        provider = AdProvider.STORIFYME;
                                        break;
                                    case "CUSTOM":
                                        provider = AdProvider.CUSTOM;
                                        break;
                                    // The exception leaves through the inner catch, which closes
                                    // the cursor and releases the query, and then the outer catch,
                                    // which ends the transaction, before it reaches the caller.
                                    default:
                                        throw new IllegalArgumentException(
                                            "Can't convert value to enum, unknown value: " + providerStr);
                                }
                            }

                            int startAdsAt = cursor.getInt(startAdsAtIdx);
                            int frequency = cursor.getInt(frequencyIdx);
                            int maxCount = cursor.getInt(maxCountIdx);
                            // Integer flags become booleans by comparing with zero: 1 reads as
                            // true, 0 as false, and any other non-zero value also as true.
                            boolean enabled = cursor.getInt(enabledIdx) != 0;
                            // Text columns are checked with isNull so a NULL becomes a Java null;
                            // the numeric columns above are read with getInt and have no such
                            // check.
                            String adLabel = cursor.isNull(adLabelIdx) ? null : cursor.getString(adLabelIdx);
                            String adLabelBg = cursor.isNull(adLabelBackgroundIdx) ? null : cursor.getString(adLabelBackgroundIdx);
                            String adLabelColor = cursor.isNull(adLabelColorIdx) ? null : cursor.getString(adLabelColorIdx);
                            boolean allowAdSkip = cursor.getInt(allowAdSkipIdx) != 0;
                            int minAutoAdvance = cursor.getInt(minAutoAdvanceIdx);
                            int adLabelFontSize = cursor.getInt(adLabelFontSizeIdx);
                            String adUnitPath = cursor.isNull(adUnitPathIdx) ? null : cursor.getString(adUnitPathIdx);

                            entity = new AdsConfigEntity(widgetId, provider, startAdsAt, frequency, maxCount, 
                                enabled, adLabel, adLabelBg, adLabelColor, allowAdSkip, minAutoAdvance, 
                                adLabelFontSize, adUnitPath);
                        }
                        
                        database.setTransactionSuccessful();
                    } catch (Throwable th) {
                        // Cleanup on failure mirrors the success path after this block; the
                        // rethrow keeps the original exception and its type.
                        cursor.close();
                        statement.release();
                        throw th;
                    }
                    cursor.close();
                    statement.release();
                } catch (Throwable th) {
                    database.endTransaction();
                    throw th;
                }
                // Reached only when no exception was thrown, so the success mark set inside the
                // try is committed here.
                database.endTransaction();
                return entity;
            }
            
            default: {
                WidgetConfigDao_Impl dao = source;
                StorifymeDatabase_Impl database = (StorifymeDatabase_Impl) dao.database;
                // Uses the same transaction and cleanup pattern as the ads branch: success is
                // marked only after the whole result has been built.
                database.beginTransaction();

                // Stays null when the cursor has no rows, and call() returns that null.
                PayloadTheme theme = null;
                try {
                    RoomSQLiteQuery statement = query;
                    // Unlike the ads branch, true is passed as the maybe-copy flag; this cursor is
                    // walked twice, once to collect ids and once to build the result.
                    Cursor cursor = DBUtil.query(database, statement, true, null);

                    try {
                        int idIdx = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        int accountIdIdx = CursorUtil.getColumnIndexOrThrow(cursor, "accountId");
                        int arrowStyleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "arrowStyle");
                        int autoplayIdx = CursorUtil.getColumnIndexOrThrow(cursor, "autoplay");
                        int autoplayDelayIdx = CursorUtil.getColumnIndexOrThrow(cursor, "autoplayDelay");
                        int backgroundColorIdx = CursorUtil.getColumnIndexOrThrow(cursor, "backgroundColor");
                        int itemEffectIdx = CursorUtil.getColumnIndexOrThrow(cursor, "itemEffect");
                        int nameIdx = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                        int openLinksInModalIdx = CursorUtil.getColumnIndexOrThrow(cursor, "openLinksInModal");
                        int openLinksInModalDesktopIdx = CursorUtil.getColumnIndexOrThrow(cursor, "openLinksInModalDesktop");
                        int planNameIdx = CursorUtil.getColumnIndexOrThrow(cursor, "planName");
                        int publishedIdx = CursorUtil.getColumnIndexOrThrow(cursor, "published");
                        int showTitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "showTitle");
                        int skipBookendIdx = CursorUtil.getColumnIndexOrThrow(cursor, "skipBookend");
                        int tagsIdx = CursorUtil.getColumnIndexOrThrow(cursor, "tags");
                        int contentTypeIdx = CursorUtil.getColumnIndexOrThrow(cursor, "contentType");
                        int defaultDirectionIdx = CursorUtil.getColumnIndexOrThrow(cursor, "defaultDirection");
                        int typeIdx = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                        int experienceTypeIdx = CursorUtil.getColumnIndexOrThrow(cursor, "experienceType");
                        int widgetTitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "widgetTitle");
                        int updatedAtIdx = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
                        int additionalPropsIdx = CursorUtil.getColumnIndexOrThrow(cursor, "additionalProps");
                        int altCdnUrlsIdx = CursorUtil.getColumnIndexOrThrow(cursor, "altCdnUrls");
                        int gridColumnsCountIdx = CursorUtil.getColumnIndexOrThrow(cursor, "gridColumnsCount");

                        // Keyed by the widget id column. Each map first collects the ids, and the
                        // DAO loaders below receive it afterwards.
                        LongSparseArray configurationsMap = new LongSparseArray();
                        LongSparseArray adConfigsMap = new LongSparseArray();
                        LongSparseArray fontsMap = new LongSparseArray();

                        // First pass: registers every row's id in all three maps. Configurations
                        // and ad configs get a null placeholder. Fonts get an empty list only if
                        // the id has none yet, so a repeated id keeps the list already stored.
                        // Example: rows with ids 7, 7, 9 leave two keys, 7 and 9, each holding one
                        // empty list.
                        while (cursor.moveToNext()) {
                            long key = cursor.getLong(idIdx);
                            configurationsMap.put(key, null);
                            
                            key = cursor.getLong(idIdx);
                            adConfigsMap.put(key, null);
                            
                            key = cursor.getLong(idIdx);
                            ArrayList fonts = (ArrayList) fontsMap.get(key, null);
                            if (fonts == null) {
                                fontsMap.put(key, new ArrayList());
                            }
                        }

                        // Rewinds to before the first row once the key pass is done; moveToFirst()
                        // below then reads from row 0.
                        cursor.moveToPosition(-1);
                        // The three loaders receive the maps populated above; whatever they store
                        // under each id is what the lookups after the widget row read back.
                        dao.loadConfigurations(configurationsMap);
                        dao.loadAdConfigs(adConfigsMap);
                        dao.loadFonts(fontsMap);

                        // Only the first row becomes a PayloadTheme; with no rows, theme stays
                        // null.
                        if (cursor.moveToFirst()) {
                            WidgetEntity widget = null;
                            // widget stays null only when all 24 mapped columns are NULL in this
                            // row. A single non-null column, even gridColumnsCount, is enough to
                            // build a WidgetEntity.
                            if (!(cursor.isNull(idIdx) && cursor.isNull(accountIdIdx) && cursor.isNull(arrowStyleIdx) && cursor.isNull(autoplayIdx) && cursor.isNull(autoplayDelayIdx) && cursor.isNull(backgroundColorIdx) && cursor.isNull(itemEffectIdx) && cursor.isNull(nameIdx) && cursor.isNull(openLinksInModalIdx) && cursor.isNull(openLinksInModalDesktopIdx) && cursor.isNull(planNameIdx) && cursor.isNull(publishedIdx) && cursor.isNull(showTitleIdx) && cursor.isNull(skipBookendIdx) && cursor.isNull(tagsIdx) && cursor.isNull(contentTypeIdx) && cursor.isNull(defaultDirectionIdx) && cursor.isNull(typeIdx) && cursor.isNull(experienceTypeIdx) && cursor.isNull(widgetTitleIdx) && cursor.isNull(updatedAtIdx) && cursor.isNull(additionalPropsIdx) && cursor.isNull(altCdnUrlsIdx) && cursor.isNull(gridColumnsCountIdx))) {
                                long widgetId = cursor.getLong(idIdx);
                                String accountId = cursor.isNull(accountIdIdx) ? null : cursor.getString(accountIdIdx);
                                String arrowStyle = cursor.isNull(arrowStyleIdx) ? null : cursor.getString(arrowStyleIdx);
                                // As in the ads branch, each integer flag becomes a boolean by
                                // comparing it with zero.
                                boolean autoplay = cursor.getInt(autoplayIdx) != 0;
                                int autoplayDelay = cursor.getInt(autoplayDelayIdx);
                                String backgroundColor = cursor.isNull(backgroundColorIdx) ? null : cursor.getString(backgroundColorIdx);
                                String itemEffect = cursor.isNull(itemEffectIdx) ? null : cursor.getString(itemEffectIdx);
                                String name = cursor.isNull(nameIdx) ? null : cursor.getString(nameIdx);
                                boolean openLinksInModal = cursor.getInt(openLinksInModalIdx) != 0;
                                boolean openLinksInModalDesktop = cursor.getInt(openLinksInModalDesktopIdx) != 0;
                                String planName = cursor.isNull(planNameIdx) ? null : cursor.getString(planNameIdx);
                                boolean published = cursor.getInt(publishedIdx) != 0;
                                boolean showTitle = cursor.getInt(showTitleIdx) != 0;
                                boolean skipBookend = cursor.getInt(skipBookendIdx) != 0;
                                String tags = cursor.isNull(tagsIdx) ? null : cursor.getString(tagsIdx);
                                String contentType = cursor.isNull(contentTypeIdx) ? null : cursor.getString(contentTypeIdx);
                                String defaultDirection = cursor.isNull(defaultDirectionIdx) ? null : cursor.getString(defaultDirectionIdx);
                                
                                // Type column: 0 maps to 1, any other value to 2
                                int widgetType = cursor.getInt(typeIdx) == 0 ? 1 : 2;
                                
                                // Experience type is stored by name; null maps to 0
                                String experienceTypeStr = cursor.getString(experienceTypeIdx);
                                // The initial 2 is always replaced: null gives 0, "STORY" gives 1
                                // and "SHORTS" gives 2. Any other text throws and leaves through
                                // the same cleanup as the provider case.
                                int experienceType = 2;
                                if (experienceTypeStr == null) {
                                    experienceType = 0;
                                } else {
                                    switch (experienceTypeStr) {
                                        case "SHORTS":
                                            experienceType = 2;
                                            break;
                                        case "STORY":
                                            experienceType = 1;
                                            break;
                                        default:
                                            throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + experienceTypeStr);
                                    }
                                }
                                
                                String widgetTitle = cursor.isNull(widgetTitleIdx) ? null : cursor.getString(widgetTitleIdx);
                                // A NULL column reaches the converter as a null Long instead of
                                // being read as 0.
                                Date updatedAt = DateConverter.toDate(cursor.isNull(updatedAtIdx) ? null : cursor.getLong(updatedAtIdx));
                                String additionalProps = cursor.isNull(additionalPropsIdx) ? null : cursor.getString(additionalPropsIdx);
                                // altCdnUrls is stored as one text column and turned into an
                                // ordered map by the converter; a NULL column is passed on as
                                // null.
                                LinkedHashMap altCdnUrls = DateConverter.toLinkedHashMap(cursor.isNull(altCdnUrlsIdx) ? null : cursor.getString(altCdnUrlsIdx));
                                // Kept boxed so a NULL grid column count stays null, whereas
                                // autoplayDelay above is a primitive int.
                                Integer gridColumnsCount = cursor.isNull(gridColumnsCountIdx) ? null : cursor.getInt(gridColumnsCountIdx);
                                
                                widget = new WidgetEntity(widgetId, accountId, arrowStyle, autoplay, autoplayDelay, 
                                    backgroundColor, itemEffect, name, openLinksInModal, openLinksInModalDesktop, 
                                    planName, published, showTitle, skipBookend, tags, contentType, defaultDirection,
                                    widgetType, experienceType, widgetTitle, updatedAt, additionalProps, altCdnUrls, gridColumnsCount);
                            }

                            // Lookups use this row's id. A configuration or ad config absent from
                            // the map comes back as null and is passed to PayloadTheme as is.
                            ConfigurationEntity config = (ConfigurationEntity) configurationsMap.get(cursor.getLong(idIdx), null);
                            AdsConfigEntity ads = (AdsConfigEntity) adConfigsMap.get(cursor.getLong(idIdx), null);
                            ArrayList fonts = (ArrayList) fontsMap.get(cursor.getLong(idIdx), null);
                            // Fallback so that PayloadTheme never receives a null font list, even
                            // when nothing is stored under this id.
                            if (fonts == null) {
                                fonts = new ArrayList();
                            }
                            
                            // Built even when widget is null, so a caller can get a non-null theme
                            // that holds a null widget.
                            theme = new PayloadTheme(widget, config, ads, fonts);
                        }
                        
                        // Marked only after the theme is fully built; a throw from a converter or
                        // from the experience type switch skips this line.
                        database.setTransactionSuccessful();
                    } catch (Throwable th) {
                        cursor.close();
                        statement.release();
                        throw th;
                    }
                    cursor.close();
                    statement.release();
                } catch (Throwable th) {
                    database.endTransaction();
                    throw th;
                }
                // Returned after the transaction ends; null for an empty result.
                database.endTransaction();
                return theme;
            }
        }
    }
}
