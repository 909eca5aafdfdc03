/*
 * Acts as one function object whose behaviour is fixed by kind at construction: target holds the
 * object a branch captured beforehand, and input is the value supplied when the function is
 * called. The branches cover unrelated jobs. They build a measurement client, match a view's
 * transition name, finish coroutine and data store work, turn JSON into an AppConfiguration, and
 * push stories into a view or fragment. Each branch casts target and input to the types it
 * expects, so a caller must pair a kind with a matching target and argument. Branches that run
 * only for their side effects return Unit.
 */
package app.measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context
import app.util.JsonReaders
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.font.FontParser
import app.slider.SliderFragment
import app.slider.StoryCache
import app.stories2.StoriesView
import app.calbedex.sync.StoryInsertHandler
import app.story.StoryItem2
import androidx.datastore.core.Final
import androidx.datastore.core.SingleProcessDataStore
import widget.AppConfiguration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * target is read only through casts inside invoke, so its type must fit the chosen kind; a
 * mismatch shows up as a cast failure when the function is called, not when it is built.
 */
class MeasurementCallback(
    @JvmField val target: Any?,
    @JvmField val kind: Int) : (Any?) -> Any? {
    /**
     * Kinds 0 to 6 select their own branch, and every other value, negative ones included, reaches
     * the else branch, which treats input as a story list.
     */
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val context = input as Context
                val targetContext = target as Context
                // The manager is obtained from the captured target context, so the client is bound
                // to whichever context was captured when this function was built.
                val manager = MeasurementManager.get(targetContext)
                return MeasurementClientImpl(manager)
            }

            1 -> {
                // The entry's key is never read, so only the view stored as its value decides the
                // result.
                val entry = input as MutableMap.MutableEntry<*, *>
                val views = target as Collection<String?>
                val view = entry.value as View
                // getTransitionName can return null for a view without one, and since the
                // collection holds nullable strings such a view matches only when the collection
                // contains null. For example, a view named "hero" with target ["hero", "logo"]
                // gives true, and with ["logo"] gives false.
                val tag = ViewCompat.getTransitionName(view)
                return views.contains(tag)
            }

            2 -> {
                val throwable = input as Throwable?
                val unit = Unit
                val continuation = target as CancellableContinuation<Unit>
                // The continuation is resumed with success whether or not a throwable arrived, so
                // the waiting caller continues normally in both cases; resuming the same
                // continuation a second time fails, so this should run once per target.
                continuation.resumeWith(Result.success(unit))
                return unit
            }

            // A failure is published as Final first. The file path is then removed from the
            // shared active set in every case, success or not.
            3 -> {
                val throwable = input as Throwable?
                if (throwable != null) {
                    val store = target as SingleProcessDataStore
                    // Publishing Final before the path is released means the store's state already
                    // reports the failure by the time the file stops counting as active.
                    store.state.publish(Final(throwable))
                }
                // activeFiles is shared by all stores, so the removal is done under this shared
                // lock to keep concurrent changes to it from interleaving.
                val lock = SingleProcessDataStore.activeFilesLock
                val store = target as SingleProcessDataStore
                synchronized(lock) {
                    val files = SingleProcessDataStore.activeFiles
                    // Only an entry equal to the absolute path of the store's resolved file is
                    // removed.
                    val path = store.resolveFile().absolutePath
                    files.remove(path)
                }
                return Unit
            }
            4 -> {
                val throwable = input as Throwable?
                val disposable = target as DisposableHandle
                // The throwable is not consulted, so the handle is disposed on normal completion
                // and on failure alike.
                disposable.dispose()
                return Unit
            }

            5 -> {
                // config may be null; then both puts are skipped by the safe calls, no
                // AppConfiguration is built and the branch returns null.
                val config = input as JSONObject?
                val source = target as JSONObject

                // The two title fields are copied from source into config in place, so the
                // caller's object is changed. getString and getBoolean throw JSONException when
                // the key is missing or has the wrong type, which ends the branch before any
                // configuration is built.
                config?.put(
                    "widget_title",
                    source.getString("widget_title")
                )

                config?.put(
                    "show_title",
                    source.getBoolean("show_title")
                )

                var appConfiguration: AppConfiguration? = null
                if (config != null) {
                    //font families
                    val itemFont =
                        JsonReaders.optObject(
                            "item_font_family",
                            config
                        )
                    val titleFont =
                        JsonReaders.optObject(
                            "title_font",
                            config
                        )
                    val liveLabelFont =
                        JsonReaders.optObject(
                            "item_live_label_font",
                            config
                        )
                    val newLabelFont =
                        JsonReaders.optObject(
                            "item_new_label_font",
                            config
                        )

                    // The arguments are positional, so their order must match the AppConfiguration
                    // constructor exactly. optString takes the object first, while optInt takes
                    // the key first. Missing ints default to 0 and missing strings to null.
                    // item_title_show defaults to true and the other booleans to false. One
                    // position between the live label position and the new label flag is always
                    // passed as null.
                    appConfiguration = AppConfiguration(
                        JsonReaders.optString(
                            config,
                            "background",
                            null
                        ),
                        JsonReaders.optInt(
                            "item_img_height",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "item_img_width",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "item_radius",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_radius_unit",
                            null
                        ),
                        FontParser.parse(itemFont),
                        JsonReaders.optInt(
                            "item_font_size",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_color",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "item_text_align",
                            null
                        ),
                        JsonReaders.optBoolean(
                            config,
                            "item_title_show",
                            true
                        ),
                        JsonReaders.optInt(
                            "item_border_width",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_border_color",
                            null
                        ),
                        JsonReaders.optInt(
                            "item_border_padding",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_overlay_color",
                            null
                        ),
                        JsonReaders.optInt(
                            "item_overlay_opacity",
                            config,
                            0
                        ),
                        JsonReaders.optBoolean(
                            config,
                            "item_mark_as_seen",
                            false
                        ),
                        JsonReaders.optInt(
                            "item_seen_opacity",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_seen_border_color",
                            null
                        ),
                        JsonReaders.optInt(
                            "item_seen_border_width",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_live_label",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "item_live_background",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "item_live_color",
                            null
                        ),
                        JsonReaders.optInt(
                            "item_live_label_size",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "item_live_border_width",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "item_live_border_color",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "item_live_label_position",
                            null
                        ),
                        null,
                        JsonReaders.optBoolean(
                            config,
                            "item_new_label_show",
                            false
                        ),
                        JsonReaders.optString(
                            config,
                            "item_new_label",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "item_new_background",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "item_new_color",
                            null
                        ),
                        JsonReaders.optInt(
                            "item_new_label_size",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "border_radius",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "border_width",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "border_color",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "title_color",
                            null
                        ),
                        JsonReaders.optInt(
                            "title_size",
                            config,
                            0
                        ),
                        FontParser.parse(titleFont),
                        JsonReaders.optInt(
                            "vertical_spacing",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "horizontal_spacing",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "header_border_size",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "header_border_color",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "header_align",
                            null
                        ),
                        JsonReaders.optInt(
                            "items_gap",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "modal_background",
                            null
                        ),
                        JsonReaders.optInt(
                            "modal_btn_width",
                            config,
                            0
                        ),
                        JsonReaders.optInt(
                            "modal_btn_height",
                            config,
                            0
                        ),
                        JsonReaders.optString(
                            config,
                            "modal_btn_background",
                            null
                        ),
                        JsonReaders.optString(
                            config,
                            "modal_btn_fill",
                            null
                        ),
                        FontParser.parse(liveLabelFont),
                        FontParser.parse(newLabelFont)
                    )
                }
                // Returns the built configuration, or null when config was null.
                return appConfiguration
            }
            6 -> {
                val item = input as StoryItem2
                val view = target as StoriesView
                // The insert runs in a coroutine tied to the view's lifecycle scope, so it is
                // cancelled with that lifecycle, and this branch returns Unit before the handler
                // finishes.
                view.lifecycleScope.launch { StoryInsertHandler(item, view).handle() }
                return Unit
            }
            else -> {
                val list = input as ArrayList<*>
                val storyCache = StoryCache
                val storyCache2 = StoryCache
                // The cache keeps this same list through an unchecked element cast, so an element
                // that is not a StoryItem2 fails only when it is later read as one.
                storyCache2.stories = list as ArrayList<StoryItem2>
                val sliderFragment = target as SliderFragment
                // The fragment is refreshed only after the cache is replaced, so anything it reads
                // from StoryCache during the update sees the new list.
                sliderFragment.updateStories(true)
                return Unit
            }
        }
    }
}
