/*
 * Loads one page of a widget's stories and reports progress as LoadResult values on a flow
 * collector. For page one it first emits the locally cached page, may skip the request when the
 * same cache key was fetched within the last minute, then requests the page and maps the parsed
 * widget, configuration, ads, stories, fonts and meta into database entities saved in one
 * transaction. Later pages go to the repository's appendPage instead. After a first-page save it
 * reloads the stored page, records the fetch time under the cache key, may start a configuration
 * sync, and emits the reloaded page only when it differs from the one emitted before.
 */
package monetize

import androidx.room.withTransaction
import api.ApiResult
import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.FontEntity
import app.model.WidgetBaseTemplateEntity
import app.model.StoryEntity
import errors.Cached
import errors.EndOfPagination
import failure.StoriesException
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import mapping.toWidgetEntity
import parser.WidgetPage
import app.story.db.FontConverters
import org.json.JSONException
import org.json.JSONObject
import parser.parseWidgetPage
import calbedex.sdk.CalbedexMeError
import calbedex.sdk.CalbedexMeManager
import app.repository.StoriesRepository

/**
 * Holds one page number and the repository that supplies ids, tags, network access, the database
 * and the cached page; each run call performs one load of that page.
 */
internal class PageLoadCoroutine(
    private val page: Int,
    private val pager: StoriesRepository,
) {
    /**
     * Results arrive in order: LoadStarted, then for page one an optional cached success, then at
     * most one more result from the network step, though several paths return without emitting
     * one.
     */
    suspend fun run(
        scope: FlowCollector<LoadResult>,
    ) {
        scope.emit(LoadStarted())

        // Only the first page is served from the local cache before the request
        val previousResult = if (page == 1) pager.loadCachedPage() else null
        if (previousResult != null) {
            // Emitted before any network work so stored stories can be shown at once; the same
            // value is compared with the reloaded page later to decide whether a second success is
            // needed.
            scope.emit(LoadSuccess(previousResult, 2))
        }

        // These two key parts avoid reading the manager instance when the SDK is not initialised.
        val accountId = if (CalbedexMeManager.isSdkInitialized) CalbedexMeManager.instance.accountId else ""
        val instanceName = if (CalbedexMeManager.isSdkInitialized) {
            CalbedexMeManager.instance.prefs.getString("api_key", null) ?: ""
        } else {
            ""
        }
        val config = pager.config
        val sharedInstanceId = ""
        val tags = pager.tags(); val pub = pager.published()
        // The key combines account, instance name, widget id, tags and content type, so each
        // combination is throttled separately; the same key is written near the end of run after a
        // successful reload.
        val cacheKey = "calbedex_me_${accountId}_${instanceName}_${pager.id}_${sharedInstanceId}_${tags}_${pub.name}"
        // Seconds rather than milliseconds, matching the stored timestamp and the 60 used in the
        // throttle below.
        val currentTime = System.currentTimeMillis() / 1000

        // For the third content type the first page is requested at most once a minute
        if (pager.published().ordinal == 2 && page == 1) {
            // A key that was never written reads as 0, which gives a large interval, so the first
            // fetch for a key proceeds.
            val lastFetchTime = CalbedexMeManager.instance.prefs.getLong(cacheKey, 0L)
            val interval = currentTime - lastFetchTime
            // Example: last fetch at 1000 and now 1045 gives 45, which is below 60, so the request
            // is skipped; at 1060 the interval is 60 and the request goes ahead.
            if (interval < 60L) {
                // The skip is reported as Cached rather than as an error, so a cached page emitted
                // above stays the latest success.
                scope.emit(LoadFailure(null, Cached()))
                return
            }
        }

        val widgetId = pager.id
        val api = pager.networkConfig
        val networkResult = try {
            val builder = StringBuilder()
            // For page 3 the path ends in "/mobile?page=3&size=50".
            val path = builder.append(
                "widgets/" + CalbedexMeManager.instance.accountId + "/widget/custom/" + widgetId +
                    "/mobile?page=" + page + "&size=50"
            )
            // The body text is parsed as a JSON object, so a malformed body raises JSONException,
            // which is caught below.
            val body = api.requestSettings.get(path.toString(), config)
            ApiResult(parseWidgetPage(JSONObject(body)))
        } catch (e: JSONException) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(2, 2, widgetId, "JSON Parsing failed", e)
            )
            ApiResult(StoriesException(e))
        } catch (e: UnknownHostException) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(1, 2, widgetId, "Unknown host", e)
            )
            ApiResult(StoriesException(e))
        } catch (e: Exception) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(1, 2, widgetId, "Network error", e)
            )
            // Unlike the two branches above, other exceptions are stored as they are instead of
            // being wrapped in StoriesException.
            ApiResult(e)
        }

        when (networkResult.status) {
            ApiResult.Status.SUCCESS -> {
                val response = networkResult.data as WidgetPage?
                if (page != 1) {
                    // Later pages are merged by the repository rather than replacing the stored
                    // widget; false means nothing was appended.
                    val appended = pager.appendPage(response)
                    if (!appended) {
                        val meta = response?.meta
                        // A server meta with hasNext false marks the real end of the list; any
                        // other failed append, including one with no meta, is reported as Cached.
                        if (meta != null && !meta.hasNext) {
                            scope.emit(LoadFailure(null, EndOfPagination("End of pagination reached")))
                            return
                        }
                        scope.emit(LoadFailure(null, Cached()))
                        return
                    }
                    // The success carries the whole stored page read again after the append, not
                    // only the new page.
                    scope.emit(LoadSuccess(pager.loadCachedPage(), 2))
                    return
                }
                // The first page replaces the stored widget data
                if (response != null) {
                    val widget = response.widget
                    // A response without a widget writes nothing and falls through to the reload
                    // below, which then sees only what was already stored.
                    if (widget != null) {
                        val entity = widget.toWidgetEntity()
                        // Tags and content type come from the repository, and stories built below
                        // copy entity.tags, so widget and stories share the same values.
                        entity.tags = pager.tags()
                        entity.contentType = pager.published().name
                        val settings = widget.configuration
                        val configurationEntity = if (settings != null) {
                            // Layout strings are stored as numeric codes
                            val alignment = when (settings.itemTextAlign?.lowercase(Locale.ROOT)) {
                                "start" -> 2
                                "end" -> 3
                                else -> 1
                            }
                            // Unlike the other codes this one reads the widget, not its
                            // configuration, and a null value gives 0 while the literal
                            // "undefined" gives 1.
                            val titlePosition = when (widget.textPosition?.lowercase(Locale.ROOT)) {
                                "inline" -> 2
                                "outside_right" -> 3
                                "undefined" -> 1
                                else -> 0
                            }
                            // Example: "OUT" lowercases to "out" and gives 2, while null or any
                            // other text gives 0; Locale.ROOT keeps the lowercasing independent of
                            // the device language.
                            val liveLabelAnimation = when (settings.itemLiveLabelPosition?.lowercase(Locale.ROOT)) {
                                "in" -> 1
                                "out" -> 2
                                else -> 0
                            }
                            val newLabelPosition = FontConverters.toLabelPosition(settings.itemNewLabelPosition)
                            // Any header alignment other than left or right, including null, gives
                            // 3.
                            val arrowSide = when (settings.headerAlign?.lowercase(Locale.ROOT)) {
                                "left" -> 1
                                "right" -> 2
                                else -> 3
                            }
                            // Arguments are positional, so their order must match the
                            // ConfigurationEntity constructor; the mapped codes and the new-label
                            // position replace the raw strings.
                            ConfigurationEntity(
                                widget.id, settings.background, settings.itemImgHeight, settings.itemImgWidth,
                                settings.itemRadius, settings.itemRadiusUnit, settings.itemFontSize,
                                settings.itemColor, alignment, settings.itemTitleShow,
                                settings.itemBorderWidth, settings.itemBorderColor, settings.itemBorderPadding,
                                settings.itemOverlayColor, settings.itemOverlayOpacity, settings.itemSeenOpacity,
                                settings.itemSeenBorderColor, settings.itemSeenBorderWidth, settings.itemMarkAsSeen,
                                settings.itemLiveLabel, settings.itemLiveBackground, settings.itemLiveColor,
                                settings.itemLiveLabelSize, settings.itemLiveBorderWidth, settings.itemLiveBorderColor,
                                liveLabelAnimation, settings.itemNewLabelShow, settings.itemNewLabel,
                                settings.itemNewBackground, settings.itemNewColor, newLabelPosition,
                                settings.itemNewLabelSize, settings.borderRadius, settings.borderWidth,
                                settings.borderColor, widget.widgetTitle, widget.showTitle, settings.titleSize,
                                settings.titleColor, titlePosition, settings.verticalSpacing, settings.horizontalSpacing,
                                settings.itemsGap, settings.headerBorderSize, settings.headerBorderColor, arrowSide,
                                settings.modalBackground, settings.modalBtnWidth, settings.modalBtnHeight,
                                settings.modalBtnBackground, settings.modalBtnFill
                            )
                        } else {
                            // Without configuration a row is still built from zero, null and false
                            // values with "px" radius units and titles shown, so every saved
                            // widget gets a configuration entity.
                            ConfigurationEntity(
                                widget.id, null, 0, 0, 0, "px", 0, null, 0, true, 0, null,
                                0, null, 0, 0, null, 0, false, null, null, null, 0, 0, null,
                                0, false, null, null, null, 0, 0, 0, 0, null, null, false,
                                0, null, 0, 0, 0, 0, 0, null, 0, null, 0, 0, null, null
                            )
                        }
                        val ads = widget.adsConfig
                        // Ads configuration is optional, and null is passed to saveWidget when it
                        // is absent.
                        val adsConfigEntity = if (ads != null) {
                            AdsConfigEntity(
                                widget.id, ads.provider, ads.startAdsAt, ads.frequency, ads.maxCount,
                                ads.enabled, ads.label, ads.labelBackground, ads.labelColor, ads.allowAdSkip,
                                ads.minAutoAdvance, ads.adLabelFontSize, ads.adUnitPath
                            )
                        } else {
                            null
                        }
                        // Missing stories become an empty list. Null original and resized posters
                        // are stored as empty strings.
                        val storyEntities = response.stories?.map { story ->
                            StoryEntity(
                                story.id, entity.id, entity.tags, story.tags, pager.published().name,
                                story.handle, story.name, story.url, story.live,
                                story.originalPoster ?: "", story.resizedPoster ?: "", story.thumbnail, story.posterPortrait,
                                story.posterLandscape, story.posterSquare, story.content, story.deeplink,
                                story.published, story.publishedAt, story.updatedAt, story.storyType, story.position
                            )
                        } ?: emptyList()
                        // Up to four fonts are built, each tagged with its role name and the
                        // widget id; the result is null with no configuration but a possibly empty
                        // list with one.
                        val fontEntities = if (settings != null) {
                            val fonts = ArrayList<FontEntity>()
                            val titleFont = settings.titleFont
                            if (titleFont != null) {
                                fonts.add(FontEntity("title_font", titleFont.type, titleFont.family, titleFont.fontId, widget.id))
                            }
                            val itemFont = settings.itemFontFamily
                            if (itemFont != null) {
                                fonts.add(FontEntity("item_font_family", itemFont.type, itemFont.family, itemFont.fontId, widget.id))
                            }
                            val liveLabelFont = settings.itemLiveLabelFont
                            if (liveLabelFont != null) {
                                fonts.add(
                                    FontEntity("item_live_label_font", liveLabelFont.type, liveLabelFont.family, liveLabelFont.fontId, widget.id)
                                )
                            }
                            val newLabelFont = settings.itemNewLabelFont
                            if (newLabelFont != null) {
                                fonts.add(
                                    FontEntity("item_new_label_font", newLabelFont.type, newLabelFont.family, newLabelFont.fontId, widget.id)
                                )
                            }
                            fonts
                        } else {
                            null
                        }
                        val meta = response.meta
                        // Pagination meta is optional and passed as null when the response has
                        // none.
                        val paginationEntity = if (meta != null) {
                            WidgetBaseTemplateEntity(meta.mode, meta.baseWidgetJsUrl, meta.baseTemplateLastHash, meta.hasNext)
                        } else {
                            null
                        }
                        // Room's withTransaction runs saveWidget as one transaction, so the writes
                        // made inside it commit or roll back together.
                        pager.database.withTransaction {
                            pager.saveWidget(
                                entity, configurationEntity, storyEntities, paginationEntity,
                                adsConfigEntity, fontEntities
                            )
                        }
                    }
                }
            }
            ApiResult.Status.ERROR -> {
                // When a cached page was already emitted a network error stays silent, and the
                // stored stories remain the latest result.
                if (previousResult == null) {
                    scope.emit(LoadFailure(null, networkResult.error ?: StoriesException()))
                }
                return
            }
            ApiResult.Status.LOADING -> {
                // A LOADING status only repeats the start signal and ends the run.
                scope.emit(LoadStarted())
                return
            }
            else -> return
        }

        // Reached only after a first-page success; the stored page is read again so the emitted
        // value reflects what was saved.
        val processed = pager.loadCachedPage()
        // With nothing stored before or after, for example when the response had no widget, this
        // reports failure, falling back to a new StoriesException when the result holds no error.
        if (previousResult == null && processed == null) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(3, 2, pager.id, "Failed to load stories", networkResult.error)
            )
            scope.emit(LoadFailure(null, networkResult.error ?: StoriesException()))
            return
        }
        // The cached page emitted earlier remains the latest result.
        if (processed == null) {
            return
        }
        // The fetch time is recorded only after a page could be reloaded, so failed loads do not
        // start the one-minute throttle; it is written for every content type but only checked for
        // the third.
        CalbedexMeManager.instance.prefs.edit().putLong(cacheKey, currentTime).apply()

        // A changed version in the page meta triggers a configuration sync
        val version = processed.template?.baseTemplateLastHash
        // A previous page without a hash counts as changed; the sync is launched on the manager's
        // scope and not awaited, so emission continues at once.
        if (version != null && previousResult?.template?.baseTemplateLastHash != version) {
            val manager = CalbedexMeManager.instance
            manager.scope.launch { manager.syncConfiguration() }
        }

        val updatedAt = processed.theme?.widget?.updatedAt
        val previousUpdatedAt = previousResult?.theme?.widget?.updatedAt
        // Any difference, including one side being null, emits the reloaded page.
        if (updatedAt != previousUpdatedAt) {
            scope.emit(LoadSuccess(processed, 2))
            return
        }

        if (previousResult != null) {
            val oldStories = previousResult.stories.toList()
            val newStories = processed.stories
            // The detailed check runs only when both lists hold the same story ids in the same
            // order; a different count or order emits straight away.
            if (oldStories.size == newStories.size &&
                oldStories.indices.all { oldStories[it].story.id == newStories[it].story.id }
            ) {
                // Two empty lists with equal update times count as unchanged and emit nothing.
                if (oldStories.isEmpty()) {
                    return
                }
                // Emit only when a stored story is missing or has changed
                for (oldStory in oldStories) {
                    // Since ids already match position by position, an old story is skipped only
                    // when a new story with its id exists and equals it; the first unequal one
                    // triggers a single success.
                    if (!newStories.any { it.story.id == oldStory.story.id && it != oldStory } &&
                        newStories.any { it.story.id == oldStory.story.id }
                    ) {
                        continue
                    }
                    scope.emit(LoadSuccess(processed, 2))
                    return
                }
                // Every story is unchanged, so nothing new is emitted.
                return
            }
            scope.emit(LoadSuccess(processed, 2))
            return
        }

        // Reached only with no previous page, which makes previousUpdatedAt null, so the reloaded
        // page's updatedAt was null as well; this case reports Cached instead of a success.
        scope.emit(LoadFailure(null, Cached()))
    }
}
