package app.story.db;

import U1.t_2;

import android.database.Cursor;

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
 * Runs one prepared query and maps its result. Kind 0 yields an AdsConfigEntity or null; any other
 * kind yields a PayloadTheme or null. Both branches use the same open and close order.
 */
public final class QueryCallable implements Callable {
    public final t_2 query;
    public final WidgetConfigDao_Impl source;
    // 0 = ads config query, anything else = widget with its relations
    public final int kind;

    public QueryCallable(WidgetConfigDao_Impl source, t_2 query, int kind) {
        this.kind = kind;
        this.source = source;
        this.query = query;
    }

    @Override
    public Object call() throws JSONException {
        switch (kind) {
            case 0: {
                WidgetConfigDao_Impl dao = source;
                StorifymeDatabase_Impl database = (StorifymeDatabase_Impl) dao.database;
                // c() is matched by i() on both the normal and the exceptional exit. l() is
                // reached only after every row was read without throwing, so a conversion error
                // never reaches it.
                database.c();

                AdsConfigEntity entity;
                try {
                    t_2 statement = query;
                    Cursor cursor = G4.b_2.X(database, statement, false);

                    // On both paths the cursor is closed and e() is called on the statement. On
                    // failure this happens before the outer catch runs i() and rethrows.
                    try {
                        int widgetIdIdx = o9.b_2.x(cursor, "widgetId");
                        int providerIdx = o9.b_2.x(cursor, "provider");
                        int startAdsAtIdx = o9.b_2.x(cursor, "startAdsAt");
                        int frequencyIdx = o9.b_2.x(cursor, "frequency");
                        int maxCountIdx = o9.b_2.x(cursor, "maxCount");
                        int enabledIdx = o9.b_2.x(cursor, "enabled");
                        int adLabelIdx = o9.b_2.x(cursor, "adLabel");
                        int adLabelBackgroundIdx = o9.b_2.x(cursor, "adLabelBackground");
                        int adLabelColorIdx = o9.b_2.x(cursor, "adLabelColor");
                        int allowAdSkipIdx = o9.b_2.x(cursor, "allowAdSkip");
                        int minAutoAdvanceIdx = o9.b_2.x(cursor, "minAutoAdvance");
                        int adLabelFontSizeIdx = o9.b_2.x(cursor, "adLabelFontSize");
                        int adUnitPathIdx = o9.b_2.x(cursor, "adUnitPath");

                        // Only the first row is read. An empty result returns null rather than
                        // throwing, and any extra rows are ignored.
                        if (!cursor.moveToFirst()) {
                            entity = null;
                        } else {
                            long widgetId = cursor.getLong(widgetIdIdx);
                            String providerStr = cursor.getString(providerIdx);
                            
                            // A null provider stays null. Any name other than the four listed
                            // throws IllegalArgumentException, which passes through both catch
                            // blocks so that nothing is returned.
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
                                    default:
                                        throw new IllegalArgumentException(
                                            "Can't convert value to enum, unknown value: " + providerStr);
                                }
                            }

                            int startAdsAt = cursor.getInt(startAdsAtIdx);
                            int frequency = cursor.getInt(frequencyIdx);
                            int maxCount = cursor.getInt(maxCountIdx);
                            // Flag columns count any non-zero value as true, so a stored 2 reads
                            // as true just like 1.
                            boolean enabled = cursor.getInt(enabledIdx) != 0;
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
                        
                        database.l();
                    } catch (Throwable th) {
                        cursor.close();
                        statement.e();
                        throw th;
                    }
                    cursor.close();
                    statement.e();
                } catch (Throwable th) {
                    database.i();
                    throw th;
                }
                database.i();
                return entity;
            }
            
            default: {
                WidgetConfigDao_Impl dao = source;
                StorifymeDatabase_Impl database = (StorifymeDatabase_Impl) dao.database;
                database.c();

                PayloadTheme theme = null;
                try {
                    t_2 statement = query;
                    Cursor cursor = G4.b_2.X(database, statement, true);

                    try {
                        int idIdx = o9.b_2.x(cursor, "id");
                        int accountIdIdx = o9.b_2.x(cursor, "accountId");
                        int arrowStyleIdx = o9.b_2.x(cursor, "arrowStyle");
                        int autoplayIdx = o9.b_2.x(cursor, "autoplay");
                        int autoplayDelayIdx = o9.b_2.x(cursor, "autoplayDelay");
                        int backgroundColorIdx = o9.b_2.x(cursor, "backgroundColor");
                        int itemEffectIdx = o9.b_2.x(cursor, "itemEffect");
                        int nameIdx = o9.b_2.x(cursor, "name");
                        int openLinksInModalIdx = o9.b_2.x(cursor, "openLinksInModal");
                        int openLinksInModalDesktopIdx = o9.b_2.x(cursor, "openLinksInModalDesktop");
                        int planNameIdx = o9.b_2.x(cursor, "planName");
                        int publishedIdx = o9.b_2.x(cursor, "published");
                        int showTitleIdx = o9.b_2.x(cursor, "showTitle");
                        int skipBookendIdx = o9.b_2.x(cursor, "skipBookend");
                        int tagsIdx = o9.b_2.x(cursor, "tags");
                        int contentTypeIdx = o9.b_2.x(cursor, "contentType");
                        int defaultDirectionIdx = o9.b_2.x(cursor, "defaultDirection");
                        int typeIdx = o9.b_2.x(cursor, "type");
                        int experienceTypeIdx = o9.b_2.x(cursor, "experienceType");
                        int widgetTitleIdx = o9.b_2.x(cursor, "widgetTitle");
                        int updatedAtIdx = o9.b_2.x(cursor, "updatedAt");
                        int additionalPropsIdx = o9.b_2.x(cursor, "additionalProps");
                        int altCdnUrlsIdx = o9.b_2.x(cursor, "altCdnUrls");
                        int gridColumnsCountIdx = o9.b_2.x(cursor, "gridColumnsCount");

                        w.h_2 configurationsMap = new w.h_2();
                        w.h_2 adConfigsMap = new w.h_2();
                        w.h_2 fontsMap = new w.h_2();

                        // First pass: every row's id is entered in all three maps, keyed by the id
                        // column, before the three load calls receive them. Related data for all
                        // rows is therefore requested once. For fonts, a new list is made only
                        // when the lookup for that id returns null.
                        while (cursor.moveToNext()) {
                            long key = cursor.getLong(idIdx);
                            configurationsMap.g(null, key);
                            
                            key = cursor.getLong(idIdx);
                            adConfigsMap.g(null, key);
                            
                            key = cursor.getLong(idIdx);
                            ArrayList fonts = (ArrayList) fontsMap.d(key, null);
                            if (fonts == null) {
                                fontsMap.g(new ArrayList(), key);
                            }
                        }

                        // Puts the cursor back before the first row after the first pass, ahead of
                        // the load calls and the read below.
                        cursor.moveToPosition(-1);
                        dao.loadConfigurations(configurationsMap);
                        dao.loadAdConfigs(adConfigsMap);
                        dao.loadFonts(fontsMap);

                        // Only the first row builds the theme. With no rows, theme stays null and
                        // null is returned.
                        if (cursor.moveToFirst()) {
                            WidgetEntity widget = null;
                            // The widget is left null only when every listed column of the first
                            // row is null. The theme is still built, with the relation lookups
                            // keyed by that row's id.
                            if (!(cursor.isNull(idIdx) && cursor.isNull(accountIdIdx) && cursor.isNull(arrowStyleIdx) && cursor.isNull(autoplayIdx) && cursor.isNull(autoplayDelayIdx) && cursor.isNull(backgroundColorIdx) && cursor.isNull(itemEffectIdx) && cursor.isNull(nameIdx) && cursor.isNull(openLinksInModalIdx) && cursor.isNull(openLinksInModalDesktopIdx) && cursor.isNull(planNameIdx) && cursor.isNull(publishedIdx) && cursor.isNull(showTitleIdx) && cursor.isNull(skipBookendIdx) && cursor.isNull(tagsIdx) && cursor.isNull(contentTypeIdx) && cursor.isNull(defaultDirectionIdx) && cursor.isNull(typeIdx) && cursor.isNull(experienceTypeIdx) && cursor.isNull(widgetTitleIdx) && cursor.isNull(updatedAtIdx) && cursor.isNull(additionalPropsIdx) && cursor.isNull(altCdnUrlsIdx) && cursor.isNull(gridColumnsCountIdx))) {
                                long widgetId = cursor.getLong(idIdx);
                                String accountId = cursor.isNull(accountIdIdx) ? null : cursor.getString(accountIdIdx);
                                String arrowStyle = cursor.isNull(arrowStyleIdx) ? null : cursor.getString(arrowStyleIdx);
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
                                int experienceType = 2;
                                if (experienceTypeStr == null) {
                                    experienceType = 0;
                                } else {
                                    // Stored names map STORY to 1 and SHORTS to 2. An unrecognised
                                    // name throws IllegalArgumentException and aborts the whole
                                    // read.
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
                                Date updatedAt = DateConverter.toDate(cursor.isNull(updatedAtIdx) ? null : cursor.getLong(updatedAtIdx));
                                String additionalProps = cursor.isNull(additionalPropsIdx) ? null : cursor.getString(additionalPropsIdx);
                                LinkedHashMap altCdnUrls = DateConverter.toLinkedHashMap(cursor.isNull(altCdnUrlsIdx) ? null : cursor.getString(altCdnUrlsIdx));
                                // A null grid column count is kept as null, unlike the int columns
                                // above, which are read without a null check.
                                Integer gridColumnsCount = cursor.isNull(gridColumnsCountIdx) ? null : cursor.getInt(gridColumnsCountIdx);
                                
                                widget = new WidgetEntity(widgetId, accountId, arrowStyle, autoplay, autoplayDelay, 
                                    backgroundColor, itemEffect, name, openLinksInModal, openLinksInModalDesktop, 
                                    planName, published, showTitle, skipBookend, tags, contentType, defaultDirection,
                                    widgetType, experienceType, widgetTitle, updatedAt, additionalProps, altCdnUrls, gridColumnsCount);
                            }

                            // Each relation is looked up by the first row's id in the maps passed
                            // to the load calls. A missing config or ads entry stays null, while
                            // missing fonts become an empty list, so the theme never gets a null
                            // font list.
                            ConfigurationEntity config = (ConfigurationEntity) configurationsMap.d(cursor.getLong(idIdx), null);
                            AdsConfigEntity ads = (AdsConfigEntity) adConfigsMap.d(cursor.getLong(idIdx), null);
                            ArrayList fonts = (ArrayList) fontsMap.d(cursor.getLong(idIdx), null);
                            if (fonts == null) {
                                fonts = new ArrayList();
                            }
                            
                            theme = new PayloadTheme(widget, config, ads, fonts);
                        }
                        
                        database.l();
                    } catch (Throwable th) {
                        cursor.close();
                        statement.e();
                        throw th;
                    }
                    cursor.close();
                    statement.e();
                } catch (Throwable th) {
                    database.i();
                    throw th;
                }
                database.i();
                return theme;
            }
        }
    }
}
