/*
 * Sets up a SliderFragment's window, pager and adapter from its state bundle, then shows the
 * cached stories, with ad items spaced in when enabled. The body runs inside whenStarted, so it
 * runs only while the lifecycle is at least STARTED. The steps run in a fixed order: window flags,
 * then pager orientation and adapter options, then the ad config read from Room, then ad items
 * built and passed to insertSpacedItems. After that the adapter items are replaced and the pager
 * is either told about an inserted range or reset through SliderRunnable. An empty story list
 * closes the viewer at the end.
 */
package app.slider

import android.os.Build
import android.os.CancellationSignal
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.whenStarted
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.viewpager2.widget.ViewPager2
import app.params.QueryParams
import app.model.AdsConfigEntity
import app.model.StoryEntity
import app.model.CustomAd
import app.story.StoryItem2
import app.repository.StoriesRepository
import app.ads.AdProvider
import model.DynamicData
import app.options.WidgetDirection
import app.options.LinkOpenMode
import app.shared.SoundState
import app.shared.StoryAudioBehaviour
import app.ads.AdType
import app.story.db.QueryCallable
import app.slider.SliderFragment.Companion.insertSpacedItems
import app.ui.ThemeConfiguration
import parsing.ResultHolder
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.db.StorifymeDatabase_Impl
import org.json.JSONObject
import calbedex.sdk.CalbedexMeManager
import widget.Story

/**
 * When appendRequested is true, only the rows past the old item count are announced to the pager.
 * When it is false, the start index is stored and SliderRunnable is posted to reset the pager.
 */
suspend fun SliderFragment.launchStorySlider(appendRequested: Boolean) {
    // whenStarted pauses this block while the lifecycle is below STARTED and cancels it when the
    // lifecycle is destroyed.
    lifecycle.whenStarted {
        // With no theme config, only FLAG_FULLSCREEN is added and the bar colours are left as they
        // are.
        val config = stateBundle.getParcelable("ACTIVITY_THEME_CONFIGURATION") as ThemeConfiguration?
        val window = requireActivity().window
        if (config != null) {
            // Each colour is optional, and a null one leaves the current window colour in place.
            config.navigationBarColor?.let { window.navigationBarColor = it.toInt() }
            config.statusBarColor?.let { window.statusBarColor = it.toInt() }
            if (config.isNavigationBarTranslucent) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            if (config.isStatusBarTranslucent) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (config.isWindowFullScreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // A missing key gives false.
        markAsSeen = stateBundle.getBoolean("item_mark_as_seen", false)
        val widgetId = stateBundle.getLong("widgetId", 0L)
        // This id picks the story to open first, and a missing key gives 0.
        val id = stateBundle.getLong("id", 0L)
        val safeAreaTopPadding = stateBundle.getInt("SAFE_AREA_TOP_PADDING", 0)
        val safeAreaBottomPadding = stateBundle.getInt("SAFE_AREA_BOTTOM_PADDING", 0)
        queryParams = stateBundle.getString("query_params")
        // The experience type, also handed to the adapter below: 2 for SHORTS, 1
        // for every other value, including a missing one.
        experienceType = 
            if (stateBundle.getString("experience_type") == "SHORTS") 2 else 1
        // A missing widgetConfig makes isRTL false, so the pager lays out left to right.
        val widgetConfig = stateBundle.getParcelable("widgetConfig") as QueryParams?
        val isRTL = widgetConfig?.direction == WidgetDirection.RTL
        viewPager2.layoutDirection = if (isRTL) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        // experience type 2 is SHORTS
        if (experienceType == 2) {
            // SHORTS pages vertically, and from Android P on the window may also draw into the
            // short-edge display cutout.
            viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            viewPager2.orientation =  ViewPager2.ORIENTATION_HORIZONTAL
            viewPager2.canScrollVertically(-1)
            viewPager2.setPageTransformer(SliderPageTransformer(7, isRTL))
        }
        
        sliderAdapter.experienceType = experienceType
        
        val dynamicParcelable = stateBundle.getParcelableArray("DYNAMIC_DATA")
        // Entries that are not DynamicData are dropped, and a missing array leaves dynamicData
        // null.
        val dynamicData = dynamicParcelable?.
            filterIsInstance<DynamicData>()?.
            toTypedArray()
        sliderAdapter.dynamicData = dynamicData
        
        val audioBehaviour = stateBundle.getString("AUDIO_BEHAVIOUR", "APPLY_CHANGE_FOR_SINGLE_STORY")
        val linkOpenMode =stateBundle.getString("URL_PRESENTATION_BEHAVIOUR", "EXTERNAL_BROWSER")
        // Enum valueOf throws IllegalArgumentException when the string names no constant. The
        // default is used only when the key is absent or holds null.
        sliderAdapter.linkOpenMode = LinkOpenMode.valueOf(linkOpenMode)
        val audioDefaultState = stateBundle.getString("AUDIO_DEFAULT_STATE", "UNMUTED")
        val unmuteOnOutputChange = stateBundle.getBoolean("AUDIO_UNMUTE_ON_OUTPUT_VALUE_CHANGE", true)

        // The same valueOf rule applies to the audio behaviour and sound state strings.
        sliderAdapter.audioState = StoryAudioState(
            StoryAudioBehaviour.valueOf(audioBehaviour),
            SoundState.valueOf(audioDefaultState),
            widgetId,
            unmuteOnOutputChange
        )

        // The repository is rebuilt on every launch from the widget id and its config.
        storiesRepository = StoriesRepository(widgetId, widgetConfig, CalbedexMeManager.instance.database)
        val stories = StoryCache.stories
        // Loads the ad configuration stored for this widget
        val adConfigDao = (storiesRepository.database as StorifymeDatabase).adConfigDao()
        // The query has one placeholder, which gets the widget id.
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM adConfigs WHERE widgetId=?", 1)
        statement.bindLong(1, widgetId)
        val signal = CancellationSignal()
        // The row is read through a QueryCallable in a transaction. A null result means this
        // widget has no stored ad config, so no ad step runs and adConfig stays unset.
        val ads = CoroutinesRoom.execute(
            adConfigDao.database as StorifymeDatabase_Impl,
            true,
            signal,
            QueryCallable(adConfigDao, statement, 0)
        ) as AdsConfigEntity?
        if (ads != null) {
            sliderAdapter.adConfig = ads
            // A config with enabled false is still handed to the adapter, but it adds no ad items.
            if (ads.enabled) {
                adsEnabled = true

                // The provider picks where ad items come from. CUSTOM reads the "CUSTOM_ADS"
                // array, STORIFYME reads the "ads" array, and any other value builds maxCount
                // placeholders.
                when (ads.provider) {
                    AdProvider.CUSTOM -> {
                        stateBundle.getParcelableArray("CUSTOM_ADS")?.map {
                            // An element that is not a CustomAd throws ClassCastException.
                            val customAd = it as CustomAd
                            
                            val adJson = JSONObject().put("id", customAd.id)
                                .put("advertiserName", customAd.advertiserName)
                                .put("creativeType", when (customAd.creativeType) {
                                    1 -> "display"
                                    2 -> "video"
                                    else -> throw NullPointerException()
                                })
                                .putOpt("videoURL", customAd.videoUrl)
                                .putOpt("imageURL", customAd.imageUrl)
                                .putOpt("trackingURL", customAd.trackingUrl)
                                .put("clickURL", customAd.clickUrl)
                                .putOpt("clickThroughCTA", customAd.clickThroughCta)
                                .put("fullScreenCTA", customAd.fullScreenCta)
                                .putOpt("adDuration", customAd.adDuration)
                            // The ad is wrapped as a StoryEntity with widget id 0, its JSON in the
                            // content position and type CUSTOM_AD.
                            StoryItem2(StoryEntity(customAd.id, 0L, "", emptyList(), "", null, null, null, null, null, null, null, null, null, null, adJson.toString(), null, null, null, null, AdType.CUSTOM_AD, null), null, null)
                        }?.toTypedArray()?.let {
                            insertSpacedItems(stories, it, ads)
                        }
                    }
                    AdProvider.STORIFYME -> {
                        stateBundle.getParcelableArray("ads")?.map { ad ->
                            val adstory = ad as Story
                            // Story fields are copied position for position under this widget id,
                            // and null poster URLs become "".
                            StoryItem2(StoryEntity(adstory.id, widgetId, "", adstory.tags, "all", adstory.handle, adstory.name, adstory.url, adstory.live, adstory.originalPoster ?: "", adstory.resizedPoster ?: "", adstory.thumbnail, adstory.posterPortrait, adstory.posterLandscape, adstory.posterSquare,  adstory.content, adstory.deeplink, adstory.published, adstory.publishedAt, adstory.updatedAt, adstory.storyType , adstory.position ), null, null)
                        }?.toTypedArray()?.let {
                            insertSpacedItems(stories, it, ads)
                        }
                    }
                    else -> {
                        (0 until ads.maxCount).toList().let {
                            it.map {
                                // Only published and storyType are set here, and storyFromJson
                                // fills in every other field.
                                val adJson = JSONObject().put("published", true)
                                    .put("storyType", AdType.AD)
                                val adstory = ResultHolder.storyFromJson(adJson)

                                StoryItem2(StoryEntity(adstory.id, widgetId, "", adstory.tags, "all", adstory.handle, adstory.name, adstory.url, adstory.live, adstory.originalPoster ?: "", adstory.resizedPoster ?: "", adstory.thumbnail, adstory.posterPortrait, adstory.posterLandscape, adstory.posterSquare,  adstory.content, adstory.deeplink, adstory.published, adstory.publishedAt, adstory.updatedAt, adstory.storyType , adstory.position ), null, null)
                            }.toTypedArray().let {
                                insertSpacedItems(stories, it, ads)
                            }
                        }
                    }
                }
            }
        }
        
        // The size is read before the clear below, because the append branch needs the old count.
        // For example, 10 old items and 13 stories insert 3 at 10.
        val currentSize = sliderAdapter.items.size
        // This lookup runs after the ad step, on the same list the adapter receives. When no story
        // has the requested id, firstOrNull gives null, so indexOf returns -1.
        val currentStoryIndex = stories.indexOf(stories.firstOrNull { it.story.id == id })
        
        sliderAdapter.topPadding = safeAreaTopPadding
        sliderAdapter.bottomPadding = safeAreaBottomPadding
        // The adapter's item list object is kept and only its contents are replaced.
        sliderAdapter.items.clear()
        if (stories.isNotEmpty()) {
            sliderAdapter.items.addAll(stories)
        }

        sliderAdapter.initialIndex = currentStoryIndex
        sliderAdapter.queryParams = queryParams
        if (appendRequested) {
            viewPager2.adapter?.let {
                // The inserted range starts at the old count. For example, 4 old items and 6
                // stories announce 2 rows at index 4.
                it.notifyItemRangeInserted(currentSize, stories.size - currentSize)
            }
        } else {
            // currentIndex is set before the post, so SliderRunnable can read the target index
            // when it runs.
            currentIndex.set(currentStoryIndex)
            // post delays the runnable until the UI thread's queued work finishes, which comes
            // after the adapter already holds the new items.
            viewPager2.post(SliderRunnable(this@launchStorySlider, 1))
        }

        if (stories.isEmpty()) {
            // The adapter has already been cleared at this point, so the viewer closes with no
            // pages.
            closeViewer()
        }
    }
}
