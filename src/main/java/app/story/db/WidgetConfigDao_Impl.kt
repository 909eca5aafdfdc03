/*
 * Combines three separate uses in one class, and the constructor that built an instance decides
 * which use works. The first use inserts widget, configuration, ad and font rows into
 * StorifymeDatabase_Impl and fills LongSparseArray maps keyed by widget id. The second use, get(),
 * pulls seven dependencies and passes them to z6.b_2. The third use answers Flutter location and
 * permission calls. The same seven Any? fields hold different objects in each use, so every method
 * casts its fields on each call. The load methods change the caller's map in place, query at most
 * 999 ids at a time, and split larger sets into batches by calling themselves.
 */
package app.story.db

import A5.L_2
import R4.j0_2
import Z7.o_2
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndex
import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.FontEntity
import app.ads.AdProvider
import app.model.WidgetEntity
import app.relation.PayloadTheme
import com.google.firebase.perf.config.RemoteConfigManager
import com.google.firebase.perf.session.SessionManager
import com.calbedex.android_sdk.db.StorifymeDatabase_Impl
import java.util.Locale
import java.util.concurrent.atomic.AtomicMarkableReference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Loads widget relations from [StorifymeDatabase_Impl], builds a component from seven
 * providers and answers location method calls; each constructor sets up one of these uses.
 */
class WidgetConfigDao_Impl : MethodCallHandler, G8.a_2 {
    /**
     * Holds the StorifymeDatabase_Impl for the DAO, the first provider for get(), the permission
     * manager for onMethodCall, or an X5.h_2 built from source in the three-argument constructor;
     * each method casts it to the type it expects.
     */
    @JvmField
    val database: Any?

    @JvmField
    val widgetInsertion: Any?

    @JvmField
    var converters: Any? = null

    /**
     * Holds the configuration insert adapter (index 1) in the DAO, the fourth provider for get(),
     * the map from request id to location client for onMethodCall, or a j0_2 made with false in
     * the three-argument constructor.
     */
    @JvmField
    val configurationInsertion: Any?

    @JvmField
    var fontConverters: Any? = null

    /**
     * Holds the ads config insert adapter (index 2) in the DAO, the sixth provider for get(), the
     * FragmentActivity read by getCurrentPosition and requestPermission, or R.g_2(3) in the
     * three-argument constructor. fontConverters likewise serves as the Context in the location
     * use and as the fifth provider in get().
     */
    @JvmField
    var adConfigInsertion: Any? = null

    /**
     * Set only by the seven-provider constructor, where it holds the seventh provider that get()
     * reads last, and by the three-argument constructor, where it holds an unmarked
     * AtomicMarkableReference to null; the DAO and permission constructors leave it null.
     */
    @JvmField
    var deleteFromWidgets: Any? = null

    /**
     * The three adapters differ only in the index passed with the database: 0 serves
     * insert(WidgetEntity), 1 serves configurations and 2 serves ads configs, matching the fields
     * the insert overloads cast. deleteFromWidgets stays null in this use.
     */
    constructor(database: StorifymeDatabase_Impl) {
        converters = Converters(28)
        fontConverters = FontConverters(27)
        this.database = database
        widgetInsertion = WidgetEntityInsertAdapter(database, 0)
        configurationInsertion = WidgetEntityInsertAdapter(database, 1)
        adConfigInsertion = WidgetEntityInsertAdapter(database, 2)
    }

    /**
     * Each insert overload passes its adapter call to write together with the database. The
     * overloads differ only in which adapter field they cast, so that field must hold a
     * WidgetEntityInsertAdapter or the cast throws.
     */
    suspend fun insert(widget: WidgetEntity) =
        write(database as StorifymeDatabase_Impl) { (widgetInsertion as WidgetEntityInsertAdapter).insert(widget) }

    suspend fun insert(configuration: ConfigurationEntity) =
        write(database as StorifymeDatabase_Impl) { (configurationInsertion as WidgetEntityInsertAdapter).insert(configuration) }

    suspend fun insert(adsConfig: AdsConfigEntity) =
        write(database as StorifymeDatabase_Impl) { (adConfigInsertion as WidgetEntityInsertAdapter).insert(adsConfig) }

    /**
     * Runs one INSERT OR REPLACE per element inside a single write call on the writable database.
     * Every element must be a FontEntity or the cast throws. An empty list issues no statement.
     */
    suspend fun insertFonts(fonts: List<Any>) {
        val db = database as StorifymeDatabase_Impl
        write(db) {
            for (font in fonts) {
                font as FontEntity
                // The bound values follow the column list, so widgetId comes first here even
                // though FontEntity takes it last. With OR REPLACE, a row that clashes on a
                // uniqueness constraint replaces the existing row instead of failing.
                db.openHelper.writableDatabase.execSQL(
                    "INSERT OR REPLACE INTO `fonts` (`widgetId`,`configProperty`,`type`,`family`,`fontId`) VALUES (?,?,?,?,?)",
                    arrayOf(font.widgetId, font.configProperty, font.type, font.family, font.fontId)
                )
            }
        }
    }

    /** The widget row with its configuration, ad settings and fonts, or null when it is not cached. */
    suspend fun loadTheme(widgetId: Long): PayloadTheme? {
        // The query has one argument slot, filled with the widget id before it runs.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM `widgets` WHERE `id` = ?", 1)
        query.bindLong(1, widgetId)
        // CoroutinesRoom.execute runs QueryCallable inside a transaction, because the second
        // argument is true. The cancellation signal lets a cancelled coroutine abort the query.
        // The callable's result is cast to PayloadTheme?, so a null result passes through.
        return CoroutinesRoom.execute(database as StorifymeDatabase_Impl, true, createCancellationSignal(), QueryCallable(this, query, 1)) as PayloadTheme?
    }

    /**
     * A key whose row exists gets its value replaced by a newly built AdsConfigEntity; keys
     * without a row keep whatever value they had. An empty map returns at once without running a
     * query.
     */
    fun loadAdConfigs(adConfigs: LongSparseArray<AdsConfigEntity?>) {
        if (adConfigs.isEmpty()) {
            return
        }
        // 999 matches SQLite's long-standing default limit on bound parameters, so a single query
        // never binds more ids than that.
        if (adConfigs.size() <= 999) {
            val builder = StringBuilder("SELECT `widgetId`,`provider`,`startAdsAt`,`frequency`,`maxCount`,`enabled`,`adLabel`,`adLabelBackground`,`adLabelColor`,`allowAdSkip`,`minAutoAdvance`,`adLabelFontSize`,`adUnitPath` FROM `adConfigs` WHERE `widgetId` IN (")
            val count = adConfigs.size()
            // appendPlaceholders writes count question marks separated by commas; with 3 keys the
            // SQL ends in IN (?,?,?).
            appendPlaceholders(builder, count)
            val query = RoomSQLiteQuery.acquire(builder.append(")").toString(), count)
            // Bind positions start at 1, so the key at sparse index 0 binds to position 1.
            var argIndex = 1
            for (index in 0 until adConfigs.size()) {
                query.bindLong(argIndex, adConfigs.keyAt(index))
                argIndex++
            }
            val cursor = (database as StorifymeDatabase_Impl).query(query)
            try {
                val keyIndex = getColumnIndex(cursor, "widgetId")
                // Without a widgetId column no row can be matched. This return still runs the
                // finally block, so the cursor is closed and adConfigs stays unchanged.
                if (keyIndex == -1) {
                    return
                }
                while (cursor.moveToNext()) {
                    val key = cursor.getLong(keyIndex)
                    // only rows whose widgetId was requested
                    if (adConfigs.containsKey(key)) {
                        // Columns are read by position in SELECT order, from widgetId at 0 to
                        // adUnitPath at 12.
                        val widgetId = cursor.getLong(0)
                        val providerName = cursor.getString(1)
                        val provider = if (providerName == null) {
                            null
                        } else {
                            // Only the four exact upper-case names convert. Any other non-null
                            // text throws IllegalArgumentException out of the method after the
                            // cursor is closed, and a NULL column stays a null provider.
                            when (providerName) {
                                "ADMANAGER" -> AdProvider.ADMANAGER
                                "ADSENSE" -> AdProvider.ADSENSE
                                "STORIFYME" -> AdProvider.STORIFYME
                                "CUSTOM" -> AdProvider.CUSTOM
                                else -> throw IllegalArgumentException(
                                    "Can't convert value to enum, unknown value: ".plus(providerName)
                                )
                            }
                        }
                        val startAdsAt = cursor.getInt(2)
                        val frequency = cursor.getInt(3)
                        val maxCount = cursor.getInt(4)
                        // Booleans are stored as integers, and any nonzero value reads as true, so
                        // 2 also gives true.
                        val enabled = cursor.getInt(5) != 0
                        val adLabel = if (cursor.isNull(6)) null else cursor.getString(6)
                        val adLabelBackground = if (cursor.isNull(7)) null else cursor.getString(7)
                        val adLabelColor = if (cursor.isNull(8)) null else cursor.getString(8)
                        val allowAdSkip = cursor.getInt(9) != 0
                        val minAutoAdvance = cursor.getInt(10)
                        val adLabelFontSize = cursor.getInt(11)
                        val adUnitPath = if (cursor.isNull(12)) null else cursor.getString(12)
                        adConfigs.put(
                            key,
                            AdsConfigEntity(
                                widgetId, provider, startAdsAt, frequency, maxCount, enabled, adLabel,
                                adLabelBackground, adLabelColor, allowAdSkip, minAutoAdvance, adLabelFontSize,
                                adUnitPath
                            )
                        )
                    }
                }
            } finally {
                cursor.close()
            }
            return
        }
        // larger key sets are loaded in batches of 999
        var batch = LongSparseArray<AdsConfigEntity?>(999)
        val size = adConfigs.size()
        var index = 0
        var batchCount = 0
        while (index < size) {
            // Only keys go into a batch, each with a null value. The loaded values reach adConfigs
            // through putAll. For example, 2500 keys load as batches of 999, 999 and 502.
            batch.put(adConfigs.keyAt(index), null)
            index++
            if (++batchCount == 999) {
                // The recursive call sees at most 999 keys, so it takes the single-query path
                // above and writes into batch. putAll then copies every batch entry back over
                // adConfigs, including keys that are still null.
                loadAdConfigs(batch)
                adConfigs.putAll(batch)
                // A fresh array for each batch keeps the next batch's keys apart from the ones
                // already copied back.
                batch = LongSparseArray(999)
                batchCount = 0
            }
        }
        // Handles the final partial batch, such as the last 502 of 2500 keys. When size is an
        // exact multiple of 999, no extra query runs.
        if (batchCount > 0) {
            loadAdConfigs(batch)
            adConfigs.putAll(batch)
        }
    }

    /**
     * Works like loadAdConfigs but on the configurations table. Rows for requested widget ids
     * replace their map values, other keys keep theirs, and sets over 999 ids are split into
     * batches. The 51 selected columns are read by position, 0 through 50.
     */
    fun loadConfigurations(configurations: LongSparseArray<ConfigurationEntity?>) {
        if (configurations.isEmpty()) {
            return
        }
        if (configurations.size() <= 999) {
            val builder = StringBuilder("SELECT `widgetId`,`background`,`itemImgHeight`,`itemImgWidth`,`itemRadius`,`itemRadiusUnit`,`itemFontSize`,`itemColor`,`itemTextAlign`,`itemTitleShow`,`itemBorderWidth`,`itemBorderColor`,`itemBorderPadding`,`itemOverlayColor`,`itemOverlayOpacity`,`itemSeenOpacity`,`itemSeenBorderColor`,`itemSeenBorderWidth`,`itemMarkAsSeen`,`itemLiveLabel`,`itemLiveBackground`,`itemLiveColor`,`itemLiveLabelSize`,`itemLiveBorderWidth`,`itemLiveBorderColor`,`itemLiveLabelPosition`,`itemNewLabelShow`,`itemNewLabel`,`itemNewBackground`,`itemNewColor`,`itemNewLabelPosition`,`itemNewLabelSize`,`borderRadius`,`borderWidth`,`borderColor`,`title`,`showTitle`,`titleSize`,`titleColor`,`storyTextPosition`,`verticalSpacing`,`horizontalSpacing`,`itemsGap`,`headerBorderSize`,`headerBorderColor`,`headerAlign`,`modalBackground`,`modalBtnWidth`,`modalBtnHeight`,`modalBtnBackground`,`modalBtnFill` FROM `configurations` WHERE `widgetId` IN (")
            val count = configurations.size()
            appendPlaceholders(builder, count)
            val query = RoomSQLiteQuery.acquire(builder.append(")").toString(), count)
            var argIndex = 1
            for (index in 0 until configurations.size()) {
                query.bindLong(argIndex, configurations.keyAt(index))
                argIndex++
            }
            val cursor = (database as StorifymeDatabase_Impl).query(query)
            try {
                val keyIndex = getColumnIndex(cursor, "widgetId")
                // A missing widgetId column leaves configurations unchanged, and the finally block
                // still closes the cursor.
                if (keyIndex == -1) {
                    return
                }
                while (cursor.moveToNext()) {
                    val key = cursor.getLong(keyIndex)
                    // only rows whose widgetId was requested
                    if (configurations.containsKey(key)) {
                        val widgetId = cursor.getLong(0)
                        val background = if (cursor.isNull(1)) null else cursor.getString(1)
                        val itemImgHeight = cursor.getInt(2)
                        val itemImgWidth = cursor.getInt(3)
                        val itemRadius = cursor.getInt(4)
                        val itemRadiusUnit = if (cursor.isNull(5)) null else cursor.getString(5)
                        val itemFontSize = cursor.getInt(6)
                        val itemColor = if (cursor.isNull(7)) null else cursor.getString(7)
                        val itemTextAlignValue = if (cursor.isNull(8)) null else cursor.getString(8)
                        // The text is lower-cased with Locale.ROOT, so "Start" and "START" both
                        // give 2. Null or any other text, such as "center", falls back to 1.
                        val itemTextAlign = when (itemTextAlignValue?.lowercase(Locale.ROOT)) {
                            "start" -> 2
                            "end" -> 3
                            else -> 1
                        }
                        val itemTitleShow = cursor.getInt(9) != 0
                        val itemBorderWidth = cursor.getInt(10)
                        val itemBorderColor = if (cursor.isNull(11)) null else cursor.getString(11)
                        val itemBorderPadding = cursor.getInt(12)
                        val itemOverlayColor = if (cursor.isNull(13)) null else cursor.getString(13)
                        val itemOverlayOpacity = cursor.getInt(14)
                        val itemSeenOpacity = cursor.getInt(15)
                        val itemSeenBorderColor = if (cursor.isNull(16)) null else cursor.getString(16)
                        val itemSeenBorderWidth = cursor.getInt(17)
                        val itemMarkAsSeen = cursor.getInt(18) != 0
                        val itemLiveLabel = if (cursor.isNull(19)) null else cursor.getString(19)
                        val itemLiveBackground = if (cursor.isNull(20)) null else cursor.getString(20)
                        val itemLiveColor = if (cursor.isNull(21)) null else cursor.getString(21)
                        val itemLiveLabelSize = cursor.getInt(22)
                        val itemLiveBorderWidth = cursor.getInt(23)
                        val itemLiveBorderColor = if (cursor.isNull(24)) null else cursor.getString(24)
                        // The raw string, or null for a NULL column, goes to
                        // FontConverters.toLabelPosition; the new-label position at column 30 is
                        // converted the same way.
                        val itemLiveLabelPosition = FontConverters.toLabelPosition(if (cursor.isNull(25)) null else cursor.getString(25))
                        val itemNewLabelShow = cursor.getInt(26) != 0
                        val itemNewLabel = if (cursor.isNull(27)) null else cursor.getString(27)
                        val itemNewBackground = if (cursor.isNull(28)) null else cursor.getString(28)
                        val itemNewColor = if (cursor.isNull(29)) null else cursor.getString(29)
                        val itemNewLabelPosition = FontConverters.toLabelPosition(if (cursor.isNull(30)) null else cursor.getString(30))
                        val itemNewLabelSize = cursor.getInt(31)
                        val borderRadius = cursor.getInt(32)
                        val borderWidth = cursor.getInt(33)
                        val borderColor = if (cursor.isNull(34)) null else cursor.getString(34)
                        val title = if (cursor.isNull(35)) null else cursor.getString(35)
                        val showTitle = cursor.getInt(36) != 0
                        val titleSize = cursor.getInt(37)
                        val titleColor = if (cursor.isNull(38)) null else cursor.getString(38)
                        val storyTextPositionValue = if (cursor.isNull(39)) null else cursor.getString(39)
                        // Unlike the other mappings, an unknown or null value gives 0, while the
                        // literal text "undefined" gives 1. For example, "OUTSIDE_RIGHT" gives 3.
                        val storyTextPosition = when (storyTextPositionValue?.lowercase(Locale.ROOT)) {
                            "inline" -> 2
                            "outside_right" -> 3
                            "undefined" -> 1
                            else -> 0
                        }
                        val verticalSpacing = cursor.getInt(40)
                        val horizontalSpacing = cursor.getInt(41)
                        val itemsGap = cursor.getInt(42)
                        val headerBorderSize = cursor.getInt(43)
                        val headerBorderColor = if (cursor.isNull(44)) null else cursor.getString(44)
                        val headerAlignValue = if (cursor.isNull(45)) null else cursor.getString(45)
                        // Only "left" and "right" are named; null and every other value, such as
                        // "center", map to 3.
                        val headerAlign = when (headerAlignValue?.lowercase(Locale.ROOT)) {
                            "left" -> 1
                            "right" -> 2
                            else -> 3
                        }
                        val modalBackground = if (cursor.isNull(46)) null else cursor.getString(46)
                        val modalBtnWidth = cursor.getInt(47)
                        val modalBtnHeight = cursor.getInt(48)
                        val modalBtnBackground = if (cursor.isNull(49)) null else cursor.getString(49)
                        val modalBtnFill = if (cursor.isNull(50)) null else cursor.getString(50)
                        // The arguments follow the SELECT order, with the three mapped ints in
                        // place of their text columns.
                        configurations.put(
                            key,
                            ConfigurationEntity(
                                widgetId, background, itemImgHeight, itemImgWidth, itemRadius, itemRadiusUnit,
                                itemFontSize, itemColor, itemTextAlign, itemTitleShow, itemBorderWidth,
                                itemBorderColor, itemBorderPadding, itemOverlayColor, itemOverlayOpacity,
                                itemSeenOpacity, itemSeenBorderColor, itemSeenBorderWidth, itemMarkAsSeen,
                                itemLiveLabel, itemLiveBackground, itemLiveColor, itemLiveLabelSize,
                                itemLiveBorderWidth, itemLiveBorderColor, itemLiveLabelPosition, itemNewLabelShow,
                                itemNewLabel, itemNewBackground, itemNewColor, itemNewLabelPosition,
                                itemNewLabelSize, borderRadius, borderWidth, borderColor, title, showTitle,
                                titleSize, titleColor, storyTextPosition, verticalSpacing, horizontalSpacing,
                                itemsGap, headerBorderSize, headerBorderColor, headerAlign, modalBackground,
                                modalBtnWidth, modalBtnHeight, modalBtnBackground, modalBtnFill
                            )
                        )
                    }
                }
            } finally {
                cursor.close()
            }
            return
        }
        // larger key sets are loaded in batches of 999
        var batch = LongSparseArray<ConfigurationEntity?>(999)
        val size = configurations.size()
        var index = 0
        var batchCount = 0
        while (index < size) {
            batch.put(configurations.keyAt(index), null)
            index++
            if (++batchCount == 999) {
                // Each batch of up to 999 keys runs one query, so 1000 keys take one query for 999
                // keys and a second for the last one. putAll copies the batch back into
                // configurations.
                loadConfigurations(batch)
                configurations.putAll(batch)
                batch = LongSparseArray(999)
                batchCount = 0
            }
        }
        if (batchCount > 0) {
            loadConfigurations(batch)
            configurations.putAll(batch)
        }
    }

    /**
     * Appends FontEntity objects to the lists the caller placed in fonts. It never creates or
     * replaces a list, so rows for a key whose value is null are skipped. Because it appends,
     * calling it twice for the same keys adds each row twice. Empty input returns without a query.
     */
    fun loadFonts(fonts: LongSparseArray<ArrayList<FontEntity>?>) {
        if (fonts.isEmpty()) {
            return
        }
        if (fonts.size() <= 999) {
            val builder = StringBuilder("SELECT `widgetId`,`configProperty`,`type`,`family`,`fontId` FROM `fonts` WHERE `widgetId` IN (")
            val count = fonts.size()
            appendPlaceholders(builder, count)
            val query = RoomSQLiteQuery.acquire(builder.append(")").toString(), count)
            var argIndex = 1
            for (index in 0 until fonts.size()) {
                query.bindLong(argIndex, fonts.keyAt(index))
                argIndex++
            }
            val cursor = (database as StorifymeDatabase_Impl).query(query)
            try {
                val keyIndex = getColumnIndex(cursor, "widgetId")
                if (keyIndex == -1) {
                    return
                }
                while (cursor.moveToNext()) {
                    val key = cursor.getLong(keyIndex)
                    // get with a null default returns the caller's list for this widget id, or
                    // null when the key is absent or maps to null.
                    val fontList = fonts.get(key, null)
                    if (fontList != null) {
                        val widgetId = cursor.getLong(0)
                        val configProperty = if (cursor.isNull(1)) null else cursor.getString(1)
                        val type = if (cursor.isNull(2)) null else cursor.getString(2)
                        val family = if (cursor.isNull(3)) null else cursor.getString(3)
                        val fontId = if (cursor.isNull(4)) null else cursor.getString(4)
                        // FontEntity takes widgetId last, although widgetId is column 0 in the
                        // SELECT.
                        fontList.add(FontEntity(configProperty, type, family, fontId, widgetId))
                    }
                }
            } finally {
                cursor.close()
            }
            return
        }
        // larger key sets are loaded in batches of 999; the lists are shared with the caller
        var batch = LongSparseArray<ArrayList<FontEntity>?>(999)
        val size = fonts.size()
        var index = 0
        var batchCount = 0
        while (index < size) {
            val key = fonts.keyAt(index)
            // The batch holds the caller's own list objects, so rows that the recursive call adds
            // land in fonts directly and no putAll is needed.
            batch.put(key, fonts.valueAt(index))
            index++
            if (++batchCount == 999) {
                loadFonts(batch)
                batch = LongSparseArray(999)
                batchCount = 0
            }
        }
        if (batchCount > 0) {
            // Loads the last partial batch, for example the final key when there are 1000 keys.
            loadFonts(batch)
        }
    }

    /**
     * Casts each of the seven fields to the provider type that the seven-provider constructor
     * stores there. It calls get() on each field in constructor order and passes the seven
     * results, in the same order, to z6.b_2. The method relies on the fields holding what that
     * constructor stored, and every call runs all seven get() calls again.
     */
    override fun get(): Any? {
        val firstDependency = (database as v4.i_2).get() as F5.h_2
        val secondDependency = (widgetInsertion as o_2).get() as p6.b_2
        val thirdDependency = (converters as L_2).get() as q6.d_2
        val fourthDependency = (configurationInsertion as A8.d_2).get() as p6.b_2
        val remoteConfigManager = (fontConverters as p5.e_2).get() as RemoteConfigManager
        val sixthDependency = (adConfigInsertion as n6.d_2).get() as B6.a_2
        val sessionManager = (deleteFromWidgets as D6.b_2).get() as SessionManager
        return z6.b_2(
            firstDependency,
            secondDependency,
            thirdDependency,
            fourthDependency,
            remoteConfigManager,
            sixthDependency,
            sessionManager
        )
    }

    /**
     * Works only on an instance made by the permission constructor, where database,
     * widgetInsertion and configurationInsertion hold these types. fontConverters (the Context)
     * and adConfigInsertion (the activity) start null there and must be assigned before the calls
     * that read them.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        val method = call.method
        @Suppress("UNCHECKED_CAST")
        val requests = configurationInsertion as HashMap<String?, P2.f_2?>
        val geolocationManager = widgetInsertion as P2.d_2
        val permissionManager = database as Q2.a_2
        val arguments = call.arguments
        when (method) {
            "getCurrentPosition" -> {
                try {
                    val context = fontConverters as Context?
                    val permission = Q2.a_2.a(context)
                    // Only permission results 3 and 4 let the request go on. Any other value
                    // answers with the error that O0.t_2 builds from 5, and an O2.b_2 thrown
                    // during the check answers with the error built from 4.
                    if (permission != 3 && permission != 4) {
                        result.error(O0.t_2.b(5), O0.t_2.a(5), null)
                        return
                    }
                } catch (e: O2.b_2) {
                    result.error(O0.t_2.b(4), O0.t_2.a(4), null)
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val options = arguments as Map<String, Any?>
                // A missing forceLocationManager entry means false; a present entry must be a
                // Boolean or the cast throws.
                val forceLocationManager = if (options["forceLocationManager"] != null) {
                    options["forceLocationManager"] as Boolean
                } else {
                    false
                }
                val locationOptions = P2.i_2.a(options)
                val requestId = options["requestId"] as String?
                // shared by both callbacks so only one of them answers
                val responded = booleanArrayOf(false)
                val context = fontConverters as Context?
                val client = P2.d_2.a(context, forceLocationManager, locationOptions)
                // Storing the client under its request id lets cancelGetCurrentPosition find it
                // later. A second call with the same id replaces the earlier entry.
                requests[requestId] = client
                val activity = adConfigInsertion as FragmentActivity?
                val onPosition = N2.f_2(this, responded, client, requestId, result)
                val onError = N2.f_2(this, responded, client, requestId, result)
                // The client is added to the geolocation manager's list first, and only then is b
                // called on it with the activity and both callbacks.
                geolocationManager.a.add(client)
                client.b(activity, onPosition, onError)
            }
            "getLastKnownPosition" -> {
                try {
                    val context = fontConverters as Context?
                    val permission = Q2.a_2.a(context)
                    if (permission != 3 && permission != 4) {
                        result.error(O0.t_2.b(5), O0.t_2.a(5), null)
                        return
                    }
                } catch (e: O2.b_2) {
                    result.error(O0.t_2.b(4), O0.t_2.a(4), null)
                    return
                }
                // call.argument returns null when the key is missing, and the check below treats
                // null as false.
                val forceFlag = call.argument<Boolean>("forceLocationManager")
                val context = fontConverters as Context?
                val forceLocationManager = forceFlag != null && forceFlag
                val onPosition = N2.g_2(result, 2)
                val onError = N2.g_2(result, 3)
                // No location options are passed here, and the client is not recorded in the
                // request map, so cancelGetCurrentPosition cannot reach it.
                P2.d_2.a(context, forceLocationManager, null).f(onPosition, onError)
            }
            "openLocationSettings" -> {
                val context = fontConverters as Context?
                var opened = false
                try {
                    val intent = Intent()
                    intent.action = "android.settings.LOCATION_SOURCE_SETTINGS"
                    intent.addCategory("android.intent.category.DEFAULT")
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context
                    // that is not an Activity. The other two flags keep the settings screen out of
                    // the back stack and out of the recents list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    // A null Context makes !! throw, and the catch turns that into false like any
                    // other failed start.
                    context!!.startActivity(intent)
                    opened = true
                } catch (e: Exception) {
                    // reported to the caller as false
                }
                result.success(opened)
            }
            "openAppSettings" -> {
                val context = fontConverters as Context?
                var opened = false
                try {
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.addCategory("android.intent.category.DEFAULT")
                    // The package: URI points the details screen at this app's own package name.
                    intent.data = Uri.parse("package:" + context!!.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    context.startActivity(intent)
                    opened = true
                } catch (e: Exception) {
                    // reported to the caller as false
                }
                result.success(opened)
            }
            "isLocationServiceEnabled" -> {
                val context = fontConverters as Context?
                val listener = A8.d_2(12)
                // listener.b holds result so the listener can answer through it.
                listener.b = result
                if (context == null) {
                    (listener.b as Result).error(O0.t_2.b(3), O0.t_2.a(3), null)
                }
                P2.d_2.a(context, false, null).d(listener)
            }
            "checkPermission" -> try {
                val context = fontConverters as Context?
                val permission = when (Q2.a_2.a(context) - 1) {
                    0 -> 0
                    1 -> 1
                    2 -> 2
                    3 -> 3
                    else -> throw IndexOutOfBoundsException()
                }
                result.success(permission)
            } catch (e: O2.b_2) {
                result.error(O0.t_2.b(4), O0.t_2.a(4), null)
            }
            "requestPermission" -> try {
                // The activity read from adConfigInsertion goes to c with two N2.g_2 callbacks
                // built on result; an O2.b_2 thrown from c answers with the error built from 4.
                permissionManager.c(
                    adConfigInsertion as FragmentActivity?,
                    N2.g_2(result, 0),
                    N2.g_2(result, 1)
                )
            } catch (e: O2.b_2) {
                result.error(O0.t_2.b(4), O0.t_2.a(4), null)
            }
            "getLocationAccuracy" -> {
                val context = fontConverters as Context?
                var accuracy = 2
                // checkSelfPermission returns 0, PERMISSION_GRANTED, when a permission is granted.
                // Fine location keeps 2 and answers 1, coarse only sets 1 and answers 0, and
                // neither answers an error. In that last case the 0 value skips success, so result
                // is answered only once.
                if (ContextCompat.checkSelfPermission(context!!, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                        accuracy = 1
                    } else {
                        result.error(O0.t_2.b(5), O0.t_2.a(5), null)
                        accuracy = 0
                    }
                }
                if (accuracy != 0) {
                    result.success(accuracy - 1)
                }
            }
            "cancelGetCurrentPosition" -> {
                // arguments must be a Map or the cast throws. An unknown id finds no client, so
                // e() is skipped, yet the call still answers success(null).
                val requestId = (arguments as Map<*, *>)["requestId"] as String?
                val client = requests[requestId]
                client?.e()
                requests.remove(requestId)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only stores the seven providers, and nothing is fetched from them until get() runs. The
     * field names do not match the values here: database holds the first provider, converters the
     * third, fontConverters the fifth and deleteFromWidgets the seventh.
     */
    constructor(
        firstProvider: v4.i_2,
        secondProvider: o_2,
        thirdProvider: L_2,
        fourthProvider: A8.d_2,
        remoteConfigManagerProvider: p5.e_2,
        sixthProvider: n6.d_2,
        sessionManagerProvider: D6.b_2
    ) {
        database = firstProvider
        widgetInsertion = secondProvider
        converters = thirdProvider
        configurationInsertion = fourthProvider
        fontConverters = remoteConfigManagerProvider
        adConfigInsertion = sixthProvider
        deleteFromWidgets = sessionManagerProvider
    }

    /**
     * Sets up the location handler: database holds the permission manager, widgetInsertion the
     * geolocation manager, and configurationInsertion starts as an empty request map.
     */
    constructor(permissionManager: Q2.a_2, geolocationManager: P2.d_2, accuracyManager: P2.e_2) {
        database = permissionManager
        widgetInsertion = geolocationManager
        converters = accuracyManager
        configurationInsertion = HashMap<String?, P2.f_2?>()
    }

    /**
     * database gets an X5.h_2 wrapping source, converters gets the identifier and widgetInsertion
     * the dependency. The two j0_2 values differ only in the boolean passed along with this.
     */
    constructor(identifier: String?, source: b6.c_2, dependency: W5.e_2) {
        configurationInsertion = j0_2(this, false)
        fontConverters = j0_2(this, true)
        adConfigInsertion = R.g_2(3)
        deleteFromWidgets = AtomicMarkableReference<Any?>(null, false)
        converters = identifier
        database = X5.h_2(source)
        widgetInsertion = dependency
    }
}
