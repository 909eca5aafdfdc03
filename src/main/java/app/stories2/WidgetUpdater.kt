/*
 * Turns one load result for a single page into updates on a StoriesView. A LoadStarted or
 * LoadFailure result only changes load flags. Any other result carries a StoriesPayload and goes
 * through one fixed sequence: apply the theme, trim the list to the story limit, fill or merge the
 * adapter, notify the manager's notification controller, start an ads fetch, measure and report
 * the recycler height, and run the pending more-stories callback. The widget's displayState,
 * loaded and isInitialized fields are shared with the view and written here as each result
 * arrives.
 */
package app.stories2

import app.ads.AdProvider
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.bridge.StoryPaging
import app.json.JsonSupport
import calbedex.sdk.CalbedexMeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import monetize.FetchAdsFlow
import monetize.LoadStarted
import widget.AdItemList
import androidx.recyclerview.widget.DIAGONAL_COMPARATOR
import androidx.recyclerview.widget.Diagonal
import androidx.recyclerview.widget.DiffResult
import androidx.recyclerview.widget.Range
import androidx.recyclerview.widget.Snake
import diffing.ItemsCallback
import errors.Cached
import errors.EndOfPagination
import kotlinx.coroutines.flow.launchIn
import listeners.LayoutChangeListener
import monetize.LoadFailure
import monetize.LoadResult
import monetize.LoadSuccess
import model.StoriesPayload
import app.story.StoryItem2
import org.json.JSONArray
import app.stories.StoriesPlatformView
import app.story.StorifymePlugin
import app.story.StoryChannelEvent
import app.story.WidgetRelayoutTask
import app.story.WidgetSizeReporter
import app.config.ThemeSettings

// Applies a load result to a StoriesView: load state, theme, adapter contents and reported height.
internal class WidgetUpdater(
    private val page: Int,
    private val widget: StoriesView,
    private val widgetId: Long,
) {

    /**
     * Any result that is neither LoadStarted nor LoadFailure is treated as loaded data.
     * LoadStarted itself only changes the load state, and only for page 1.
     */
    fun update(result: LoadResult) {
        // Branches are tested in order, so a result that is a LoadStarted never reaches the
        // failure check or the data path.
        when {
            result is LoadStarted -> {
                if (page == 1) {
                    StoriesView.updateDisplayState(widget, 3)
                }
            }


            // The end of pagination marks state 1 and sets the widget as initialized. A Cached
            // result leaves the state untouched. On page 1, any other error marks state 2. Every failure
            // clears loaded.
            result is LoadFailure -> {
                val error = result.error
                when {
                    error is EndOfPagination -> {
                        StoriesView.updateDisplayState(widget, 1)
                        // displayState is set to this page's number, so an end-of-pagination on
                        // page 3 stores 3.
                        widget.displayState = page
                        widget.isInitialized = true
                    }

                    error is Cached -> {
                        //no-op
                    }

                    // This branch runs only when the error is neither EndOfPagination nor Cached,
                    // so later pages leave the state unchanged on other errors.
                    page == 1 -> {
                        StoriesView.updateDisplayState(widget, 2)
                    }
                }
                // Set after the inner when, so loaded is cleared for every failure kind, including
                // Cached.
                widget.loaded = false
            }


            else -> {
                // The loaded state is set before the payload is read, even when data is null and
                // the list turns out empty.
                StoriesView.updateDisplayState(widget, 1)

                // A null data value gives a null payload and an empty story list; a non-null value
                // of another type makes this cast throw.
                val payload = result.data as StoriesPayload?
                val theme = payload?.theme
                val stories = payload?.stories.orEmpty()

                // isInitialized can only go from false to true here: once set, later pages skip
                // this check. A template whose hasNext is false marks the widget initialized.
                if (!widget.isInitialized && payload != null) {
                    val tpl = payload.template
                    if (tpl != null) {
                        widget.isInitialized = !tpl.hasNext
                    }
                }

                theme?.let { t ->
                    widget.widgetTheme.apply {
                        primary = t.configuration
                        auxiliary = t.widget
                        collection = t.fonts
                    }

                    // The size update gets every story, not only the ones kept by the limit below.
                    StoriesView.updateWidgetSize(widget, stories)

                    // Only a DYNAMIC layout that first used a cached height switches to
                    // WRAP_CONTENT, so the view can size itself to the real content.
                    if (widget.widgetLayout == WidgetLayout.DYNAMIC &&
                        widget.useCachedHeightForInitialViewDisplaying
                    ) {
                        widget.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    if (page == 1) {
                        // applyTheme runs only for page 1, so later pages keep the first page's
                        // themed layout.
                        StoriesView.applyTheme(widget, stories.size)
                    }
                }

                theme?.widget?.id

                val validStories: ArrayList<StoryItem2> = arrayListOf()
                for (s in stories) {
                    if (s.story.content != null) {
                        validStories.add(s)
                    }
                }

                validStories.toString()

                val secondary = widget.widgetTheme.secondary
                val widgetTheme = secondary as ThemeSettings
                // A null storiesLimit becomes -1, which means no limit.
                val numberToDisplay = widgetTheme.storiesLimit ?: -1
                // Example: limit 5 with 8 stories keeps the first 5; limit 5 with 3 stories, or no
                // limit, keeps all of them. subList is a view backed by the stories list.
                val displayed =
                    if (numberToDisplay != -1 && stories.size > numberToDisplay) {
                        stories.subList(0, (widget.widgetTheme.secondary as ThemeSettings).storiesLimit!!)
                    } else {
                        stories
                    }

                // ids follows the full stories list, so its length can be greater than
                // displayed's.
                val ids = LongArray(stories.size)
                for (i in stories.indices) {
                    ids[i] = stories[i].story.id
                }

                // Page 1 replaces the adapter contents outright. Other pages merge with the
                // current list and dispatch a diff.
                if (page == 1) {
                    widget.storiesAdapter.setStories(
                        ids, displayed, stories,
                        WidgetAction(widget, 0)
                    )
                } else {
                    // Keep the stories already shown in their current order, then append the new ones.
                    val currentStories = widget.storiesAdapter.stories
                    // associateBy keeps the last story for a repeated id, so duplicate ids in
                    // displayed collapse to one entry.
                    val newById = displayed.associateBy { it.story.id }
                    val currentIds = currentStories.map { it.story.id }.toSet()
                    // Example: current [A, B, C] and displayed [C, D, A] give kept [A, C] in the
                    // current order, using the new objects; B is dropped because it is missing
                    // from displayed. added is [D], so merged is [A, C, D].
                    val kept = currentStories.mapNotNull { newById[it.story.id] }
                    val added = displayed.filter { it.story.id !in currentIds }
                    val merged = kept + added

                    val oldList = widget.storiesAdapter.stories
                    val newList = merged

                    // Myers diff between the adapter's current list and the merged list.
                    val diffResult = run {
                        // itemsEqual(x, y) compares old item x with new item y; the diff calls
                        // nothing else on the callback.
                        val cb = ItemsCallback()
                        cb.oldList = oldList
                        cb.newList = newList
                        val oldSize = oldList.size
                        val newSize = newList.size
                        val diagonals: ArrayList<Diagonal> = arrayListOf()
                        val stack = ArrayList<Range>()
                        val first = Range()
                        first.oldListStart = 0
                        first.oldListEnd = oldSize
                        first.newListStart = 0
                        first.newListEnd = newSize
                        stack.add(first)
                        // Each of the two arrays holds one slot per diagonal k from -offset to
                        // offset. Example: oldSize 4 and newSize 3 give max (8 / 2) * 2 + 1 = 9
                        // and offset 4, so k from -4 to 4 maps to indexes 0 to 8.
                        val max = (oldSize + newSize + 1) / 2 * 2 + 1
                        val forward = IntArray(max)
                        val offset = max / 2
                        val backward = IntArray(max)
                        val rangePool = ArrayList<Range>()
                        // Each popped range is searched for a middle snake and split into the
                        // parts before and after it. A range without a snake goes to rangePool so
                        // later splits can reuse the object.
                        while (!stack.isEmpty()) {
                            val range = stack.removeAt(stack.size - 1)
                            val snake: Snake? = run findSnake@{
                                // If either side of the range is empty, no snake exists; the
                                // leftover items show up only as gaps between the diagonals.
                                if (range.oldSize() >= 1 && range.newSize() >= 1) {
                                    // Example: newSize() 3 and oldSize() 4 give dMax 4.
                                    val dMax = (range.newSize() + range.oldSize() + 1) / 2
                                    // These seeds let the first step with d 0 and k 0 read its
                                    // start x from slot k+1: oldListStart going forward and
                                    // oldListEnd going backward.
                                    forward[1 + offset] = range.oldListStart
                                    backward[1 + offset] = range.oldListEnd
                                    for (d in 0 until dMax) {
                                        // The paths can only meet during the forward pass when the
                                        // size difference is odd, and only during the backward
                                        // pass when it is even, so each pass checks for overlap
                                        // only in its own case.
                                        val checkForward = Math.abs(range.oldSize() - range.newSize()) % 2 == 1
                                        val delta = range.oldSize() - range.newSize()
                                        var k = -d
                                        while (k <= d) {
                                            val startX: Int
                                            var x: Int
                                            // Diagonal k means x minus y relative to the range
                                            // start. Taking k-1 and adding one to x is a deletion
                                            // from the old list; taking k+1 with the same x is an
                                            // insertion. The neighbour that already reached a
                                            // larger x wins.
                                            if (k != -d && (k == d || forward[k + 1 + offset] <= forward[k - 1 + offset])) {
                                                startX = forward[k - 1 + offset]
                                                x = startX + 1
                                            } else {
                                                startX = forward[k + 1 + offset]
                                                x = startX
                                            }
                                            // y follows from x and k. startY is one row higher
                                            // when the last move was an insertion, so the snake
                                            // records where that move began.
                                            var y = x - range.oldListStart + range.newListStart - k
                                            val startY = if (d != 0 && x == startX) y - 1 else y
                                            // Slide along matching items; this diagonal run is the
                                            // part of the snake that later becomes a Diagonal.
                                            while (x < range.oldListEnd && y < range.newListEnd && cb.itemsEqual(x, y)) {
                                                x++
                                                y++
                                            }
                                            forward[k + offset] = x
                                            if (checkForward) {
                                                val backwardK = delta - k
                                                // The backward diagonal that lines up with forward k
                                                // is delta minus k. Only diagonals the backward pass
                                                // already filled in round d-1 are compared, and the
                                                // paths overlap once the backward x is at or before
                                                // the forward x.
                                                if (backwardK >= -d + 1 && backwardK <= d - 1 && backward[backwardK + offset] <= x) {
                                                    val found = Snake()
                                                    found.startX = startX
                                                    found.startY = startY
                                                    found.endX = x
                                                    found.endY = y
                                                    found.reverse = false
                                                    return@findSnake found
                                                }
                                            }
                                            k += 2
                                        }

                                        val checkBackward = (range.oldSize() - range.newSize()) % 2 == 0
                                        val backwardDelta = range.oldSize() - range.newSize()
                                        k = -d
                                        while (k <= d) {
                                            val startX: Int
                                            var x: Int
                                            // Mirror of the forward step: the backward path moves
                                            // toward smaller x, so the neighbour with the smaller
                                            // x is preferred.
                                            if (k != -d && (k == d || backward[k + 1 + offset] >= backward[k - 1 + offset])) {
                                                startX = backward[k - 1 + offset]
                                                x = startX - 1
                                            } else {
                                                startX = backward[k + 1 + offset]
                                                x = startX
                                            }
                                            // Backward diagonals are measured from the range end,
                                            // so y is computed from oldListEnd and newListEnd.
                                            var y = range.newListEnd - (range.oldListEnd - x - k)
                                            val startY = if (d != 0 && x == startX) y + 1 else y
                                            while (x > range.oldListStart && y > range.newListStart && cb.itemsEqual(x - 1, y - 1)) {
                                                x--
                                                y--
                                            }
                                            backward[k + offset] = x
                                            if (checkBackward) {
                                                val forwardK = backwardDelta - k
                                                // The forward pass for round d is already complete,
                                                // so forward diagonals from -d to d can be compared;
                                                // they overlap when the forward x has reached the
                                                // backward x.
                                                if (forwardK >= -d && forwardK <= d && forward[forwardK + offset] >= x) {
                                                    val found = Snake()
                                                    // For a reverse snake the point reached after
                                                    // sliding is the start and the point before sliding
                                                    // is the end, so start and end always run in list
                                                    // order.
                                                    found.startX = x
                                                    found.startY = y
                                                    found.endX = startX
                                                    found.endY = startY
                                                    found.reverse = true
                                                    return@findSnake found
                                                }
                                            }
                                            k += 2
                                        }
                                    }
                                }
                                null
                            }
                            if (snake != null) {
                                // A snake with no matching run adds no diagonal but still splits
                                // the range.
                                if (snake.diagonalSize() > 0) {
                                    val startX = snake.startX
                                    val startY = snake.startY
                                    val endX = snake.endX
                                    val endY = snake.endY
                                    val sizeY = endY - startY
                                    val sizeX = endX - startX
                                    val diagonal: Diagonal
                                    // When the sizes differ, the snake holds one insertion or
                                    // deletion besides its matching run. A forward snake makes
                                    // that move first, so the diagonal starts one row or column
                                    // later; a reverse snake makes it last, so the diagonal starts
                                    // at the snake start. Example: start (2, 2) and end (4, 5) on
                                    // a forward snake start the diagonal at (2, 3).
                                    if (sizeY != sizeX) {
                                        if (snake.reverse) {
                                            diagonal = Diagonal(startX, startY, snake.diagonalSize())
                                        } else if (sizeY > sizeX) {
                                            diagonal = Diagonal(startX, startY + 1, snake.diagonalSize())
                                        } else {
                                            diagonal = Diagonal(startX + 1, startY, snake.diagonalSize())
                                        }
                                    } else {
                                        diagonal = Diagonal(startX, startY, sizeX)
                                    }
                                    diagonals.add(diagonal)
                                }
                                // Range objects from rangePool are reused so each split does not
                                // need a new allocation.
                                val left = if (rangePool.isEmpty()) {
                                    Range()
                                } else {
                                    rangePool.removeAt(rangePool.size - 1)
                                }
                                // The left part runs from the range start up to where the snake
                                // begins.
                                left.oldListStart = range.oldListStart
                                left.newListStart = range.newListStart
                                left.oldListEnd = snake.startX
                                left.newListEnd = snake.startY
                                stack.add(left)
                                range.oldListEnd = range.oldListEnd
                                range.newListEnd = range.newListEnd
                                // The popped range is reused as the right part, starting where the
                                // snake ends. Because it is pushed last, it is processed before
                                // the left part.
                                range.oldListStart = snake.endX
                                range.newListStart = snake.endY
                                stack.add(range)
                            } else {
                                rangePool.add(range)
                            }
                        }

                        // Because of the stack order, diagonals are collected out of order, so they
                        // are sorted before the result is built.
                        diagonals.sortWith(DIAGONAL_COMPARATOR)
                        // The diff is built from the adapter's list as it was before setStories,
                        // so it describes the change from that list to merged.
                        DiffResult(
                            cb,
                            diagonals,
                            forward,
                            backward
                        )
                    }

                    // The adapter gets merged instead of displayed, with a callback that
                    // dispatches the computed diff to the same adapter.
                    widget.storiesAdapter.setStories(
                        ids, merged, stories,
                        { diffResult.dispatchUpdatesTo(widget.storiesAdapter) }
                    )
                }

                val manager = CalbedexMeManager.instance

                val storyListener = manager.notificationController
                // Any exception while encoding the stories or casting the plugin is swallowed, so
                // the rest of the update still runs.
                try {
                    if (storyListener != null) {

                        val jsonArray = JSONArray()
                        // Every loaded story is encoded, not only the stories shown after the
                        // limit.
                        for (s in stories) {
                            jsonArray.put(JsonSupport.toJson(JsonSupport.encode(s.story)))
                        }

                        val arguments = mapOf(
                            "stories" to jsonArray.toString(),
                            "widgetId" to widgetId
                        )

                        val plugin = storyListener.plugin as StorifymePlugin
                        // The event is posted to the main looper instead of being sent here
                        // directly.
                        Handler(Looper.getMainLooper()).post(
                            StoryChannelEvent(plugin, arguments, 3)
                        )
                    }
                } catch (e: Exception) {
                    // errors are ignored
                }

                val adsConfig = theme?.ads
                // Ads are fetched only when the theme enables them and the provider is not CUSTOM.
                if (adsConfig != null && adsConfig.enabled && adsConfig.provider != AdProvider.CUSTOM) {
                    val repository = widget.storyRepository
                    val adsFlow = flow { FetchAdsFlow(repository!!, adsConfig).collect(this) }
                    val lifecycle = widget.lifecycle
                    // flowOn moves the fetch upstream of it to Dispatchers.IO. flowWithLifecycle
                    // collects only while the widget's lifecycle is at least STARTED, and launchIn
                    // ties the whole job to the widget's lifecycleScope. Only LoadSuccess values
                    // replace adsConfig.
                    adsFlow.flowWithLifecycle(lifecycle).flowOn(Dispatchers.IO)
                        .onEach { if (it is LoadSuccess) widget.adsConfig = it.data as AdItemList? }
                        .launchIn(widget.lifecycleScope)
                }

                // The width is fixed at the recycler's current width, and a height spec of 0 is
                // UNSPECIFIED, so measuredHeight is the full content height.
                widget.recycler.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        widget.recycler.width,
                        View.MeasureSpec.EXACTLY
                    ),
                    0
                )
                val recyclerHeight = widget.recycler.measuredHeight

                val listener = widget.sizeListener
                if (listener != null) {
                    val reporter = listener as WidgetSizeReporter

                    if (reporter.enabled) {

                        val sizeMap = mapOf("size" to recyclerHeight.toDouble())
                        // The measured height is sent over the reporter's channel as a Double
                        // under the key "size".
                        reporter.platformView.channel.invokeMethod("size", sizeMap, null)

                        val prefs = reporter.context.getSharedPreferences(
                            "storifyme-settings",
                            Context.MODE_PRIVATE
                        )

                        val storiesView = reporter.storiesView
                        val key = "flutter_grid_widget_height_${storiesView.widgetId}"
                        // The key is checked before the new height is written, so this is true
                        // only if an earlier update stored a height for this widget id.
                        val hadPreviousHeight = prefs.contains(key)
                        prefs.edit().putInt(key, recyclerHeight).apply()

                        // With no stored height, two relayout tasks are scheduled at 300 and 900
                        // ms. With a stored height, the recycler is invalidated and relaid out at
                        // once, and a single task runs after 200 ms.
                        if (!hadPreviousHeight) {
                            Handler(Looper.getMainLooper()).postDelayed(
                                WidgetRelayoutTask(reporter.platformView, reporter.storiesView, 1), 300L
                            )
                            Handler(Looper.getMainLooper()).postDelayed(
                                WidgetRelayoutTask(reporter.platformView, reporter.storiesView, 2), 900L
                            )
                        } else {
                            val rv = StoriesPlatformView.findRecyclerView(reporter.storiesView)
                            if (rv != null) {
                                rv.invalidate()
                                rv.requestLayout()
                            }

                            Handler(Looper.getMainLooper()).postDelayed(
                                WidgetRelayoutTask(reporter.platformView, reporter.storiesView, 3), 200L
                            )
                        }
                    }
                }


                widget.updateSwipeButtonsVisibility()

                if (StoryPaging.onMoreStoriesLoaded != null) {
                    val layoutManager = widget.recycler.layoutManager
                    // The layout manager state is saved before the paging callback runs; a null
                    // layout manager stores null.
                    widget.savedState = layoutManager?.onSaveInstanceState()

                    // A non-null retryAction is the guard here, so the global layout listener is
                    // added at most once per widget.
                    if (widget.retryAction == null) {
                        widget.retryAction = WidgetAction(widget, 7)
                        widget.viewTreeObserver.addOnGlobalLayoutListener(
                            LayoutChangeListener(widget, 4)
                        )
                    }

                    // The callback receives a copy of all loaded stories, not the adapter's own
                    // list.
                    val loadedStories =
                        ArrayList(widget.storiesAdapter.allStories)

                    // The callback is read into a local before calling it and cleared afterwards,
                    // so each registered callback runs at most once.
                    val onLoaded = StoryPaging.onMoreStoriesLoaded
                    if (onLoaded != null) {
                        onLoaded(loadedStories)
                    }

                    StoryPaging.onMoreStoriesLoaded = null
                }

                // Every data path ends by storing the loaded page and clearing loaded.
                widget.displayState = page
                // loaded is cleared only at the end of the data path, after all the updates above
                // are done.
                widget.loaded = false
            }
        }
    }
}
