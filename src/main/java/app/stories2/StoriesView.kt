/*
 * Shows stories in a themed card as a horizontal row or a grid, loads them by page and opens
 * StoryViewerActivity for a chosen story. Style values resolve in one order: themeSettings (theme
 * attributes read in init, or the setters), then the server configuration, then defaults.
 * startLoading runs PageLoadCoroutine on the IO dispatcher and passes each LoadResult to a
 * WidgetUpdater on the main-thread lifecycleScope. The companion functions take the view as an
 * argument to apply the theme, size the widget and switch between list, error text and progress.
 * Height is persisted per widget id, and onDetachedFromWindow clears the StoryPaging and
 * StoryCacheHelper hooks.
 */
package app.stories2

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.res.getFloatOrThrow
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import widget.AdItemList
import app.story.WidgetSizeReporter
import app.bridge.StoryPaging
import app.config.StoriesWidgetType
import app.config.StoryFeaturedStyle
import app.config.StoryTextStyle
import app.config.ThemeSettings
import app.config.CalbedexMeWidgetProperties
import app.config.WidgetTitleStyle
import app.repository.StoriesRepository
import app.measurement.MeasurementCallback
import app.model.CustomAd
import app.story.StoryItem2
import monetize.LoadResult
import monetize.PageLoadCoroutine
import app.model.TitleAlignment
import app.util.UrlBuilder
import app.options.AsymmetricGridBehavior
import app.options.StoryBehaviour
import model.DynamicData
import app.options.GridCollectionViewBehavior
import app.options.PlaybackMode
import app.options.ScrollNavigationOptions
import app.options.LinkOpenMode
import app.options.WidgetDirection
import app.params.QueryParams
import app.recycler.AccessibilityActionDelegate
import app.stories2.ScrollChangeListener
import app.story.StoryCacheHelper
import app.report.ExceptionReporter
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.WidgetHeightListener
import app.slider.StoryPageTracker
import app.slider.StoryCache
import app.share.ReferralStore
import app.shared.SoundState
import app.shared.StoryAudioBehaviour
import R.DispatchTask
import app.ui.AttributeUtils
import app.ui.ThemeConfiguration
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.AsymmetricGridLayoutManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn
import org.json.JSONObject

/**
 * A view that is its own LifecycleOwner. Its lifecycle is RESUMED while attached and DESTROYED on
 * detach, unless releaseAdapterAndRemoveObserversOnDetachingFromWindow is false. The story load
 * flow in startLoading is bound to this lifecycle. The view also listens for accessibility changes
 * so the swipe buttons can follow TalkBack.
 */
class StoriesView(context: Context) : FrameLayout(context), LifecycleOwner,
    AccessibilityManager.AccessibilityStateChangeListener {

    // == Widget/story customizations ==
    lateinit var widgetTheme: ReferralStore
    /**
     * One-shot overrides for the next opening: openStoryViewer prefers its audioBehaviour and
     * playbackMode over themeSettings, then sets this back to null.
     */
    var behaviourOptions: StoryBehaviour? = null
    var retryAction: WidgetAction? = null

    //  == Handle class for listening to the size changes of the widget ==
    var onSizeChangedCallback: ((width: Int, height: Int) -> Unit)? = null

    // == Whether the swipe buttons are shown ==
    var swipeButtonsVisible: Boolean = false

    // internal usage flags
    var widgetLayout: WidgetLayout? = WidgetLayout.DYNAMIC
        set(value) {
            // Through this setter the adapter never receives null, because a null layout is passed
            // on as DYNAMIC. The property itself keeps the null, and the FIXED checks elsewhere
            // treat it like any other non-FIXED layout.
            storiesAdapter.widgetLayout = value ?: WidgetLayout.DYNAMIC
            field = value
        }
    /**
     * Added to the viewer intent, so the viewer activity is kept out of the recents screen.
     */
    private val intentFlags: Int? = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    /**
     * A var because onAttachedToWindow replaces a destroyed registry. The lifecycle getter returns
     * whichever registry is current, so a Lifecycle reference taken before a detach goes stale.
     */
    private var lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry
    /**
     * Set to true at the start of applyTheme and back to false at its end.
     */
    private val isUpdating = AtomicBoolean(false)

    /**
     * When true, a non-FIXED widget takes the stored cachedHeight on attach, so it has a size
     * before stories load. When false, it keeps the height it already had.
     */
    var useCachedHeightForInitialViewDisplaying = true
    /**
     * When false, onDetachedFromWindow returns at once. The adapter stays attached, the listeners
     * stay registered, the StoryPaging hooks stay and the lifecycle stays RESUMED.
     */
    var releaseAdapterAndRemoveObserversOnDetachingFromWindow = true
    /**
     * startLoading sets this to true before any data arrives, so it marks that loading was
     * started, not that it finished.
     */
    var loaded = false
    var displayState: Int = 1
    var isInitialized = false
    private lateinit var accessibilityManager: AccessibilityManager
    /**
     * Captured in onAttachedToWindow on API 28 and later, and openStoryViewer passes its safe
     * insets to the viewer. It stays null before the first attach and when the window has no
     * cutout.
     */
    var displayCutout: DisplayCutout? = null
    var savedState: Parcelable? = null
    /**
     * The AtomicLong object is never replaced here; setWidgetId only changes the value it holds.
     */
    @Volatile
    private var widgetIdValue = AtomicLong(0L)
    // == Core config/repo/layout holders ==
    var config: QueryParams? = null
    /**
     * Captured once in init from the hosting Activity window. It is null when the context chain
     * holds no Activity.
     */
    var themeConfiguration: ThemeConfiguration? = null
        private set
    /**
     * Replaced by each startLoading call with a repository bound to the widget id and config
     * current at that moment.
     */
    var storyRepository: StoriesRepository? = null
    /**
     * Its ads list is forwarded to the viewer under the key ads.
     */
    var adsConfig: AdItemList? = null
    /**
     * Set by setCustomAds and forwarded to the viewer under CUSTOM_ADS.
     */
    private var customAds: Array<CustomAd>? = null
    /**
     * setupWidgetSize and onSizeChanged both cast this to WidgetSizeReporter before use.
     */
    var sizeListener: WidgetHeightListener? = null

    // == Adapter ==
    internal lateinit var storiesAdapter: StoriesAdapter

    // == View references ==
    private lateinit var root: View
    internal lateinit var recycler: RecyclerView
    private lateinit var tvErrorMsg: TextView
    private lateinit var tvTitle: TextView
    private lateinit var vHeaderBorder: View
    private lateinit var progressBar: ProgressBar
    /**
     * applyTheme gives mcvRoot the background and border drawable and gives llContainer margins
     * equal to the border width. setProgressBarView places a custom progress view in flContainer.
     */
    private lateinit var mcvRoot: CardView
    private lateinit var llContainer: LinearLayout
    private lateinit var flContainer: FrameLayout

    /**
     * Persisted per widget id, for example under the key widget-42-height for id 42, with 50
     * returned when nothing is stored. The key uses the id at the time of access, so the id must
     * be set before setupWidgetSize writes this or onAttachedToWindow reads it.
     */
    private var cachedHeight: Int
        get() = CalbedexMeManager.instance.prefs.getInt("widget-" + getWidgetId() + "-height", 50)
        set(value) {
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once, so a read right after this returns the new value.
            CalbedexMeManager.instance.prefs.edit().putInt("widget-" + getWidgetId() + "-height", value).apply()
        }

    /**
     * Gives an empty list when the adapter has not been created yet, instead of throwing on the
     * lateinit property.
     */
    private val storiesList: List<StoryItem2>
        get() = if (::storiesAdapter.isInitialized) storiesAdapter.stories else ArrayList()

    /**
     * Computed anew on each read, from the server configuration only; themeSettings overrides are
     * not consulted. Each dimension is converted from dp to px with AttributeUtils.dpToPx.
     */
    val widgetProperties: CalbedexMeWidgetProperties
        get() {
            val configuration = widgetTheme.configuration
            val storyWidth = AttributeUtils.dpToPx(configuration?.itemImgWidth)
            val storyHeight = AttributeUtils.dpToPx(configuration?.itemImgHeight)
            val storySpacing = AttributeUtils.dpToPx(configuration?.itemsGap)
            return CalbedexMeWidgetProperties(storyWidth, storyHeight, storySpacing)
        }

    /**
     * Runs in this order: resolve the Activity window theme, read the theme attributes into
     * ThemeSettings, recycle the array, inflate the layout and bind the views, then create and
     * attach the adapter. The views must be bound before the adapter and the listeners that use
     * them are set up.
     */
    init {
        // The AttributeSet is null and both default styles are 0, so every attribute resolves only
        // from the context theme.
        val typedArray = context.obtainStyledAttributes(null, R.styleable.StoriesView, 0, 0)

        // == copy the window theme of the hosting activity, if any ==
        var currentContext: Context = context
        var activity: Activity? = null
        // Walks the ContextWrapper chain until an Activity is found. If none is found,
        // themeConfiguration stays null, and openStoryViewer then passes null to the viewer.
        while (currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                activity = currentContext
                break
            }
            currentContext = currentContext.baseContext
        }
        if (activity != null) {
            val window = activity.window
            // Records the Activity's navigation and status bar colors and whether the translucent
            // navigation, translucent status and fullscreen flags are set. openStoryViewer sends
            // this to the viewer as ACTIVITY_THEME_CONFIGURATION.
            themeConfiguration = ThemeConfiguration(
                window.navigationBarColor,
                (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0,
                window.statusBarColor,
                (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0,
                (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0,
            )
        }

        // == Parse configuration ==
        val themeSettings = ThemeSettings(dynamicData = ArrayList()).apply {
            // A field left null here falls through to the configuration and then to the defaults
            // in the ?: chains of applyTheme and setupWidgetSize.
            widgetBackgroundColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv32_widgetBackgroundColor)
            widgetBorderWidth = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv35_widgetBorderWidth)
            widgetBorderColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv33_widgetBorderColor)
            // getFloatOrThrow throws when the attribute has no value, and the catch turns that
            // into null so the radius falls back later. Both border radii are stored as raw
            // floats, with no dp conversion.
            widgetBorderRadius = try { typedArray.getFloatOrThrow(R.styleable.StoriesView_sv34_widgetBorderRadius) } catch (e: Exception) { null }
            widgetTitleVisible = AttributeUtils.getBoolean(typedArray, R.styleable.StoriesView_sv42_widgetTitleVisible)
            widgetTitleFont = AttributeUtils.getString(typedArray, R.styleable.StoriesView_sv41_widgetTitleFont)
            widgetTitleSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv43_widgetTitleSize)
            widgetTitleColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv40_widgetTitleColor)
            widgetTitleBorderColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv38_widgetTitleBorderColor)
            widgetTitleBorderWidth = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv39_widgetTitleBorderWidth)
            widgetHorizontalSpacing = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv36_widgetHorizontalSpacing)
            widgetVerticalSpacing = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv45_widgetVerticalSpacing)
            posterSpacing = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv17_posterSpacing)
            storyImageHeight = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv24_storyImageHeight)
            storyImageWidth = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv25_storyImageWidth)
            storyImageBorderRadius = try { typedArray.getFloatOrThrow(R.styleable.StoriesView_sv22_storyImageBorderRadius) } catch (e: Exception) { null }
            storyImageBorderColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv21_storyImageBorderColor)
            storyImageBorderSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv23_storyImageBorderSize)
            badgeCornerRadius = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv01_badgeCornerRadius)
            storyTitleHorizontalPadding = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv30_storyTitleHorizontalPadding)
            storyTitleVisible = AttributeUtils.getBoolean(typedArray, R.styleable.StoriesView_sv28_storyTitleVisible)
            storyTitleFont = AttributeUtils.getString(typedArray, R.styleable.StoriesView_sv27_storyTitleFont)
            storyTitleSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv29_storyTitleSize)
            storyTitleColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv26_storyTitleColor)
            progressBarColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv19_progressBarColor)
            posterMaxLines = AttributeUtils.getInteger(typedArray, R.styleable.StoriesView_sv16_posterMaxLines)
            playIconColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv14_playIconColor)
            playIconSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv15_playIconSize)
            featuredFont = AttributeUtils.getString(typedArray, R.styleable.StoriesView_sv06_featuredFont)
            featuredBorderColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv02_featuredBorderColor)
            featuredBackgroundColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv05_featuredBackgroundColor)
            featuredTitleSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv07_featuredTitleSize)
            featuredBorderWidth = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv04_featuredBorderWidth)
            featuredSeenBorderColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv03_featuredSeenBorderColor)
            liveBadgeVisible = AttributeUtils.getBoolean(typedArray, R.styleable.StoriesView_sv11_liveBadgeVisible)
            liveFont = AttributeUtils.getString(typedArray, R.styleable.StoriesView_sv10_liveFont)
            liveBorderColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv08_liveBorderColor)
            liveTextColor = AttributeUtils.getColor(typedArray, R.styleable.StoriesView_sv09_liveTextColor)
            liveTitleSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv12_liveTitleSize)
            gridColumns = AttributeUtils.getInteger(typedArray, R.styleable.StoriesView_sv20_gridColumns)
            val widgetTypeName = AttributeUtils.getString(typedArray, R.styleable.StoriesView_sv44_widgetType)
            // An absent name gives null and exactly "carousel" gives CAROUSEL. Any other string,
            // including "Carousel", gives GRID.
            widgetType = if (widgetTypeName == null) null else if (widgetTypeName == "carousel") StoriesWidgetType.CAROUSEL else StoriesWidgetType.GRID
            posterTitleLines = AttributeUtils.getInteger(typedArray, R.styleable.StoriesView_sv18_posterTitleLines)
            animateStoryOpening = AttributeUtils.getBoolean(typedArray, R.styleable.StoriesView_sv00_animateStoryOpening)
            playButtonSize = AttributeUtils.getDimension(typedArray, R.styleable.StoriesView_sv13_playButtonSize)
        }
        // All later theme reads go through this ReferralStore, and the setters below change its
        // themeSettings in place.
        widgetTheme = ReferralStore(themeSettings)

        // The array must not be read after recycle, which is why every attribute is copied out
        // above first.
        typedArray.recycle()

        // The layout is inflated into this view itself, so root is this FrameLayout and the
        // lookups search its new children. requireViewById throws if any id is absent.
        root = View.inflate(context, R.layout.stories_view, this)
        recycler = root.requireViewById(R.id.recycler)
        tvErrorMsg = root.requireViewById(R.id.tvErrorMsg)
        tvTitle = root.requireViewById(R.id.tvTitle)
        vHeaderBorder = root.requireViewById(R.id.vHeaderBorder)
        progressBar = root.requireViewById(R.id.progressBar)
        mcvRoot = root.requireViewById(R.id.mcvRoot)
        llContainer = root.requireViewById(R.id.llContainer)
        flContainer = root.requireViewById(R.id.flContainer)

        // Hidden until applyTheme checks isTitleVisible.
        tvTitle.visibility = View.GONE

        // == accessibility manager, used to detect TalkBack ==
        accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // == set elevation to mcvRoot ==
        mcvRoot.elevation = 0f

        // == adapter ==
        storiesAdapter = StoriesAdapter(MeasurementCallback(this, 6), StoryClickHandler(this))
        // With PREVENT, RecyclerView does not restore saved scroll state into this adapter until
        // the policy changes.
        storiesAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT

        // == recycler setup ==
        recycler.addOnScrollListener(ScrollChangeListener(this, 1))

        // == attach adapter ==
        recycler.adapter = storiesAdapter

        // == start: setup scroll helper for current view ==
        recycler.setHasFixedSize(false)
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        // Disabling nested scrolling keeps this list's scrolling from being passed on to a
        // scrolling parent.
        recycler.isNestedScrollingEnabled = false
        // A view holds only one OnScrollChangeListener, so a later call to
        // setOnScrollChangeListener replaces this one. The addOnScrollListener registration above
        // is separate.
        recycler.setOnScrollChangeListener(ScrollChangeListener(this))
        // == end: setup scroll helper for current view ==

        // == click listener for the error message ==
        tvErrorMsg.setOnClickListener(ControlClickListener(this, 2))
    }

    fun getWidgetId(): Long = widgetIdValue.get()

    fun setWidgetId(newId: Long) {
        this.widgetIdValue.set(newId)
    }

    /**
     * An Int view of the Long id: get truncates with toInt, so only ids within Int range
     * round-trip. For example, 4294967297 reads back as 1.
     */
    var widgetId: Int
        get() = getWidgetId().toInt()
        set(value) = setWidgetId(value.toLong())

    /**
     * Only RTL and LTR change the recycler; any other value leaves its direction as it is.
     * startLoading calls this with config.direction.
     */
    private fun setWidgetDirection(direction: WidgetDirection) {
        when (direction) {
            WidgetDirection.RTL -> recycler.layoutDirection = View.LAYOUT_DIRECTION_RTL
            WidgetDirection.LTR -> recycler.layoutDirection = View.LAYOUT_DIRECTION_LTR
            else -> return
        }
    }

    /**
     * Does nothing unless the widget is a carousel. It shows both button containers when TalkBack
     * is on or the option is VERTICAL_CENTERED_CONTROLS, and then narrows them by scroll position.
     */
    private fun setupAccessibilityButtons(isTalkBackOn: Boolean) {
        if (widgetTheme.getWidgetType() != StoriesWidgetType.CAROUSEL) {
            return
        }
        val navigationOptions = widgetTheme.themeSettings.scrollNavigationOptions
        // For example, with TalkBack off and any other navigation option this is false. Both
        // containers are then hidden and neither button gets a click listener here.
        swipeButtonsVisible = isTalkBackOn || navigationOptions == ScrollNavigationOptions.VERTICAL_CENTERED_CONTROLS
        // Each button block is skipped when the inflated layout has no such button.
        val leftButton = findViewById<AppCompatButton>(R.id.story_previous_button)
        if (leftButton != null) {
            findViewById<FrameLayout>(R.id.story_previous_container)?.visibility = if (swipeButtonsVisible) View.VISIBLE else View.GONE
            val leftIcon = findViewById<ImageView>(R.id.story_previous_icon)
            if (leftIcon != null) {
                // The icon gets a described accessibility action whether or not its container is
                // shown.
                val action = WidgetAction(this, 1)
                leftIcon.contentDescription = "Swipe left"
                ViewCompat.setAccessibilityDelegate(leftIcon, AccessibilityActionDelegate("Swipe left", action))
            }
            if (swipeButtonsVisible) {
                // With TalkBack on, taps are dropped and activation comes from the accessibility
                // delegate's action; otherwise a plain click listener handles it. Without
                // TalkBack, this button gets no delegate here; only its icon has one.
                if (isTalkBackOn) {
                    leftButton.setOnClickListener(null)
                    val action = WidgetAction(this, 2)
                    leftButton.contentDescription = "Swipe left"
                    ViewCompat.setAccessibilityDelegate(leftButton, AccessibilityActionDelegate("Swipe left", action))
                } else {
                    leftButton.setOnClickListener(ControlClickListener(this, 0))
                }
            }
        }
        val rightButton = findViewById<AppCompatButton>(R.id.story_next_button)
        if (rightButton != null) {
            findViewById<FrameLayout>(R.id.story_next_container)?.visibility = if (swipeButtonsVisible) View.VISIBLE else View.GONE
            val rightIcon = findViewById<ImageView>(R.id.story_next_icon)
            if (rightIcon != null) {
                val action = WidgetAction(this, 3)
                rightIcon.contentDescription = "Swipe right"
                ViewCompat.setAccessibilityDelegate(rightIcon, AccessibilityActionDelegate("Swipe right", action))
            }
            if (swipeButtonsVisible) {
                // Unlike the left button, the right button gets a delegate whenever it is shown.
                // With TalkBack on, the delegate set just below replaces this one.
                val action = WidgetAction(this, 4)
                rightButton.contentDescription = "Swipe right"
                ViewCompat.setAccessibilityDelegate(rightButton, AccessibilityActionDelegate("Swipe right", action))
                if (isTalkBackOn) {
                    rightButton.setOnClickListener(null)
                    val talkBackAction = WidgetAction(this, 5)
                    rightButton.contentDescription = "Swipe right"
                    ViewCompat.setAccessibilityDelegate(rightButton, AccessibilityActionDelegate("Swipe right", talkBackAction))
                } else {
                    rightButton.setOnClickListener(ControlClickListener(this, 1))
                }
            }
        }
        // Runs last so that containers shown above are hidden again when the list sits at either
        // end of its scroll range.
        updateSwipeButtonsVisibility()
    }

    /**
     * The item row height is built from the image, the story title, the widest border plus gap
     * (doubled together with the vertical spacing) and a badge overhang. The full height adds the
     * widget title, the title border and twice the outer border. Only FIXED layouts apply and
     * report the result; other layouts update just the adapter and cachedHeight.
     */
    private fun setupWidgetSize(list: List<StoryItem2>?) {
        val theme = widgetTheme
        // hasLive is true when any story has isNew set. hasNew is true when the new badge is
        // enabled and some story has neither isNew nor isSeen. A null list makes both false.
        val hasLive = list != null && list.any { it.isNew }
        val hasNew = theme.isNewBadgeEnabled() && list != null && list.any { !it.isNew && !it.isSeen }

        // itemSize becomes the widest border that can appear. Example: item border 2, live border
        // 3 with a live story, seen border 1 with mark-as-seen on gives 3. With a gap of 2,
        // itemWithGap is 5, and with vertical spacing 8, itemHeight is (8 + 5) * 2 = 26.
        var itemSize = theme.getItemBorderWidth()
        if (hasLive) {
            itemSize = max(theme.getLiveBorderWidth(), itemSize)
        }
        if (theme.isMarkAsSeenEnabled()) {
            itemSize = max(theme.getSeenBorderWidth(), itemSize)
        }
        val itemWithGap = theme.getItemBorderGap() + itemSize
        val itemHeight = (theme.getVerticalSpacing() + itemWithGap) * 2

        // The !! throws if dpToPx returns null. When badgePosition is 2, half of the taller
        // present badge adds to the height. For example, converted heights of 30 and 40 with both
        // badges present give an offset of 20.
        val newBadgeHeight = AttributeUtils.dpToPx(theme.getNewBadgeSize() + 16)!!
        val liveBadgeHeight = AttributeUtils.dpToPx(theme.getLiveBadgeSize() + 16)!!
        val newBadgeOffset = if (hasNew && theme.getBadgePosition() == 2) newBadgeHeight / 2 else 0
        val liveBadgeOffset = if (hasLive && theme.getBadgePosition() == 2) liveBadgeHeight / 2 else 0
        val badgeOffset = max(newBadgeOffset, liveBadgeOffset)

        // The story title counts only when storyTitlePosition is not 2 and the title is visible.
        // It then adds its font size converted to px.
        val storyTitleHeight = if (theme.getStoryTitlePosition() != 2) {
            val storyTitleVisible = theme.themeSettings.storyTitleVisible
                ?: theme.configuration?.itemTitleShow
                ?: theme.defaults.storyTextIsVisible
            if (storyTitleVisible) {
                val storyTitleSize = theme.themeSettings.storyTitleSize
                    ?: theme.configuration?.itemFontSize
                    ?: theme.defaults.storyTextSize
                AttributeUtils.dpToPx(storyTitleSize)!!
            } else {
                0
            }
        } else {
            0
        }

        // Example: image height 100, title 14, itemHeight 26 and no badge offset give a
        // recyclerHeight of 140.
        val recyclerHeight = theme.getItemImageHeight() + storyTitleHeight + itemHeight + badgeOffset
        storiesAdapter.itemHeight = recyclerHeight

        // The widget title adds the vertical spacing plus its font size in px, or 0 when dpToPx
        // returns null.
        val titleHeight = if (theme.isTitleVisible()) {
            val titleSize = theme.themeSettings.widgetTitleSize
                ?: theme.configuration?.titleSize
                ?: theme.defaults.widgetTitleSize
            val titleSizePx = AttributeUtils.dpToPx(titleSize)
            if (titleSizePx != null) theme.getVerticalSpacing() + titleSizePx else 0
        } else {
            0
        }
        val titleBorderWidth = theme.getTitleBorderWidth()
        val titleBorderHeight = if (theme.isTitleVisible() && titleBorderWidth > 0) {
            theme.getVerticalSpacing() + titleBorderWidth
        } else {
            0
        }
        // Example: a title of 8 + 20 = 28, recyclerHeight 140, no title border and a border width
        // of 2 give 28 + 140 + 0 + 4 = 172. That value is stored for the next attach.
        val totalHeight = titleHeight + recyclerHeight + titleBorderHeight + theme.getBorderWidth() * 2
        cachedHeight = totalHeight

        // Only FIXED layouts set heights here, and layoutParams must already be non-null. Other
        // layouts report their size from onSizeChanged.
        if (widgetLayout == WidgetLayout.FIXED) {
            recycler.layoutParams.height = recyclerHeight
            layoutParams.height = totalHeight
            onSizeChangedCallback?.invoke(layoutParams.width, totalHeight)
            val listener = sizeListener
            if (listener != null) {
                // sizeListener must be a WidgetSizeReporter, or this cast throws. A disposed
                // channel receives nothing.
                val channelListener = listener as WidgetSizeReporter
                if (!channelListener.isDisposed) {
                    // Sends the height as a Double under the key size through the channel method
                    // size, with no result callback.
                    channelListener.platformView.channel.invokeMethod("size", mapOf("size" to totalHeight.toDouble()), null)
                }
            }
        }
    }

    /**
     * Matches any enabled service whose id contains "TalkBack", case-sensitive. FEEDBACK_ALL_MASK
     * includes services of every feedback type.
     */
    fun isTalkBackEnabled(): Boolean {
        val accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        return accessibilityServices.any { it.id.contains("TalkBack") }
    }

    /**
     * Acts only while swipeButtonsVisible is true. Previous shows once the list is scrolled past
     * its start, and next shows while content lies beyond the right edge. Example: range 1000,
     * width 400 and offset 600 give 600 < 600, which is false, so next is hidden. A null adapter
     * counts as non-empty.
     */
    fun updateSwipeButtonsVisibility() {
        if (swipeButtonsVisible) {
            val adapter = recycler.adapter
            val isEmpty = adapter != null && adapter.itemCount == 0
            val scrollOffset = recycler.computeHorizontalScrollOffset()
            findViewById<FrameLayout>(R.id.story_previous_container)?.visibility =
                if (!isEmpty && scrollOffset > 0) View.VISIBLE else View.GONE
            val rightContainer = findViewById<FrameLayout>(R.id.story_next_container)
            if (rightContainer != null) {
                rightContainer.visibility =
                    if (!isEmpty && scrollOffset < recycler.computeHorizontalScrollRange() - recycler.width) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Packs the widget state into a Bundle under the extra data and starts StoryViewerActivity.
     * StoryCache receives a copied list, so later adapter changes do not alter what the viewer
     * reads. behaviourOptions is consumed and reset before the start, even when starting fails.
     */
    fun openStoryViewer(story: StoryItem2, index: Int) {
        // A static hook the viewer can use to request more stories. onDetachedFromWindow clears
        // it, and each opening overwrites it with this view.
        StoryPaging.loadMoreStories = WidgetAction(this, 6)
        val bundle = Bundle()
        bundle.putLong("widgetId", getWidgetId())
        bundle.putLong("id", story.story.id)
        bundle.putInt("index", index)
        // Holds the ids of all adapter stories in adapter order, while index is passed on as the
        // caller gave it.
        bundle.putLongArray("stories", storiesAdapter.storyIds)
        bundle.putBoolean("item_mark_as_seen", widgetTheme.isMarkAsSeenEnabled())
        bundle.putString("query_params", config?.toQueryString())
        bundle.putString("URL_PRESENTATION_BEHAVIOUR", widgetTheme.themeSettings.urlPresentationBehaviour?.value)
        // The stored number is 1-based, so 1 maps to the first StoryAudioBehaviour. The next
        // statement writes the same key again, so its result replaces this one.
        bundle.putString(
            "AUDIO_BEHAVIOUR",
            (behaviourOptions?.audioBehaviour ?: widgetTheme.themeSettings.audioBehaviour)?.let { StoryAudioBehaviour.values().getOrNull(it - 1)?.name }
        )
        // A positive override from behaviourOptions wins. Otherwise the themeSettings value is
        // mapped, or null is stored when it is null.
        behaviourOptions?.audioBehaviour?.takeIf { it > 0 }?.let { bundle.putString("AUDIO_BEHAVIOUR", StoryAudioBehaviour.values()[it - 1].name) }
            ?: bundle.putString("AUDIO_BEHAVIOUR", widgetTheme.themeSettings.audioBehaviour?.let { StoryAudioBehaviour.values()[it - 1].name })
        // audioDefaultState is also 1-based, indexing into SoundState.
        bundle.putString("AUDIO_DEFAULT_STATE", widgetTheme.themeSettings.audioDefaultState?.let { SoundState.values()[it - 1].name })
        bundle.putString("experience_type", widgetTheme.widget?.experienceType?.let { UrlBuilder.experienceTypeName(it) })
        // Defaults to true when unset.
        bundle.putBoolean(
            "AUDIO_UNMUTE_ON_OUTPUT_VALUE_CHANGE",
            widgetTheme.themeSettings.audioUnmuteOnOutputChange ?: true
        )
        bundle.putParcelable("widgetConfig", config)
        bundle.putParcelable("ACTIVITY_THEME_CONFIGURATION", themeConfiguration)
        // Safe-area insets are sent only on API 28 and later, and only when onAttachedToWindow
        // captured a cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            displayCutout?.let { cutout ->
                bundle.putInt("SAFE_AREA_TOP_PADDING", cutout.safeInsetTop)
                bundle.putInt("SAFE_AREA_BOTTOM_PADDING", cutout.safeInsetBottom)
            }
        }
        widgetTheme.themeSettings.dynamicData?.let {
            bundle.putParcelableArray("DYNAMIC_DATA", it.toTypedArray())
        }
        // The stories list travels through StoryCache rather than the intent bundle.
        StoryCache.stories = ArrayList(storiesAdapter.stories)
        adsConfig?.ads?.let {
            bundle.putParcelableArray("ads", it.toTypedArray())
        }
        customAds?.let {
            bundle.putParcelableArray("CUSTOM_ADS", it)
        }
        val playbackOptions = behaviourOptions?.playbackMode ?: widgetTheme.themeSettings.playbackOptions
        // Registers the playback mode for this widget id before the viewer starts. The one-shot
        // override again wins over themeSettings.
        StoryPageTracker.INSTANCE.loadWidget(getWidgetId(), playbackOptions)

        val intent = Intent(context, StoryViewerActivity::class.java)
        intentFlags?.let { intent.addFlags(it) }
        intent.putExtra("data", bundle)
        // Only an explicit false picks the slide-in animation; true or null fades in. The outgoing
        // screen uses R.anim.nothing in both cases.
        val options = if (widgetTheme.themeSettings.animateStoryOpening == false) {
            ActivityOptions.makeCustomAnimation(context, R.anim.sdk_story_slider_slide_in_right, R.anim.nothing)
        } else {
            ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.nothing)
        }
        // Reset before starting, so the override applies to this one opening only.
        behaviourOptions = null
        // A failure is logged and reported together with the story instead of being thrown, so the
        // caller continues. The message records whether the context was an Activity.
        try {
            context.startActivity(intent, options.toBundle())
        } catch (e: Exception) {
            Log.e("StoriesSDK", e.message, e)
            val packageName = intent.component?.packageName
            val className = intent.component?.className
            val isContextActivity = context is Activity
            val message = "StoriesView -> Context: " + context + ", isContextActivity: " + isContextActivity +
                ", packageName: " + packageName + ", intentClass: " + className
            ExceptionReporter().reportException(message, e, story)
        }
    }

    /**
     * Each call creates a new repository and replaces storyRepository. The widget id is captured up
     * front so the result handler gets the id this request used.
     */
    fun startLoading(page: Int) {
        loaded = true
        val currentWidgetId = getWidgetId()
        // The direction is set before loading, so the recycler lays out the first result in that
        // direction.
        config?.direction?.let { setWidgetDirection(it) }
        val repository = StoriesRepository(currentWidgetId, config, CalbedexMeManager.instance.database)
        storyRepository = repository
        // The flow builder runs PageLoadCoroutine with this flow as its collector, and each value
        // it emits is a LoadResult.
        val storiesFlow = flow<LoadResult> { PageLoadCoroutine(page, repository).run(this) }
        // flowWithLifecycle collects only while the lifecycle is at least STARTED. It restarts the
        // upstream each time the lifecycle returns to that state, which runs PageLoadCoroutine
        // again.
        val lifecycleAwareFlow = storiesFlow.flowWithLifecycle(lifecycle)
        // flowOn moves only the upstream, the load and the lifecycle gating, to the IO dispatcher.
        // The onEach below runs in lifecycleScope's main dispatcher, so the update may touch
        // views.
        val dispatchedFlow = lifecycleAwareFlow.flowOn(Dispatchers.IO)
        // A new WidgetUpdater is made for each result and carries the page and the id captured
        // above. Collection ends when the lifecycle reaches DESTROYED on detach.
        dispatchedFlow.onEach { WidgetUpdater(page, this, currentWidgetId).update(it) }
            .launchIn(lifecycleScope)
    }

    /**
     * Replaces an entry equal to the new one under DynamicData's equals, or appends it. When
     * dynamicData is null, both branches do nothing. Bundles already sent to a viewer are not
     * updated.
     */
    fun updateDynamicData(dynamicIntegrationId: String, data: JSONObject?) {
        val dynamicData = DynamicData(dynamicIntegrationId, data)
        val index = widgetTheme.themeSettings.dynamicData?.indexOf(dynamicData)
        if (index != null && index > -1) {
            widgetTheme.themeSettings.dynamicData?.set(index, dynamicData)
        } else {
            widgetTheme.themeSettings.dynamicData?.add(dynamicData)
        }
    }

    /**
     * The buttons follow TalkBack only; any other enabled accessibility service gives false.
     */
    override fun onAccessibilityStateChanged(enabled: Boolean) {
        setupAccessibilityButtons(enabled && isTalkBackEnabled())
    }

    /**
     * The steps run in this order: resume the lifecycle, register with StoryCacheHelper and for
     * accessibility changes, restore an adapter removed by detach, capture the cutout, then size
     * the layout params.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching resumes the lifecycle, so flows bound to it resume too. A lifecycle destroyed by
        // an earlier detach is replaced, so lifecycleScope is a new, live scope.
        if (lifecycleRegistry.currentState == Lifecycle.State.DESTROYED) lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        StoryCacheHelper.stories.add(this)
        accessibilityManager.addAccessibilityStateChangeListener(this)
        // Reattaches the adapter that onDetachedFromWindow set to null.
        if (::recycler.isInitialized && ::storiesAdapter.isInitialized && recycler.adapter == null) {
            recycler.adapter = storiesAdapter
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // rootWindowInsets can be read here because the view is attached.
            displayCutout = rootWindowInsets.displayCutout
        }
        // FIXED layouts always take full width and cachedHeight. Other layouts take cachedHeight
        // only when useCachedHeightForInitialViewDisplaying is set. For example, the first attach
        // of a new widget id gets 50.
        if (widgetLayout == WidgetLayout.FIXED) {
            val params = layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = cachedHeight
            return
        }
        val params = layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        if (useCachedHeightForInitialViewDisplaying) {
            params.height = cachedHeight
        }
    }

    /**
     * Undoes onAttachedToWindow: it removes the registrations, drops the adapter and clears the
     * StoryPaging hooks. Moving to DESTROYED cancels lifecycleScope and with it every startLoading
     * collection.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!releaseAdapterAndRemoveObserversOnDetachingFromWindow) {
            return
        }
        StoryCacheHelper.stories.remove(this)
        accessibilityManager.removeAccessibilityStateChangeListener(this)
        recycler.adapter = null
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        StoryPaging.loadMoreStories = null
        StoryPaging.onMoreStoriesLoaded = null
    }

    /**
     * Non-FIXED layouts report each size change from here, and FIXED layouts report from
     * setupWidgetSize, so each layout reports from one place.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (widgetLayout != WidgetLayout.FIXED) {
            onSizeChangedCallback?.invoke(w, h)
            val listener = sizeListener
            if (listener != null) {
                val channelListener = listener as WidgetSizeReporter
                if (!channelListener.isDisposed) {
                    channelListener.platformView.channel.invokeMethod("size", mapOf("size" to h.toDouble()), null)
                }
            }
        }
    }

    fun setCustomAds(ads: Array<CustomAd>) {
        customAds = ads
    }

    /**
     * Matches by story id, not by object identity, and does nothing when no adapter story matches.
     * The index found is handed to a task posted to this view's message queue.
     */
    fun setFocusOnStoryItem(story: StoryItem2) {
        val index = storiesAdapter.stories.indexOfFirst { it.story.id == story.story.id }
        if (index != -1) {
            post(DispatchTask(this, index, 5))
        }
    }

    /**
     * Like the other themeSettings setters, this only stores the value. applyTheme reads it on its
     * next run, and an AsymmetricGridBehavior selects the asymmetric layout manager for non-FIXED
     * grids.
     */
    fun setGridCollectionViewBehavior(behaviour: GridCollectionViewBehavior) {
        widgetTheme.themeSettings.gridCollectionViewBehavior = behaviour
    }

    /**
     * openStoryViewer uses this value when behaviourOptions has no playbackMode.
     */
    fun setPlaybackOptions(behaviour: PlaybackMode) {
        widgetTheme.themeSettings.playbackOptions = behaviour
    }

    /**
     * Adds the view centered over the content. applyTheme then skips tinting the built-in bar, and
     * updateDisplayState toggles this view instead.
     */
    fun setProgressBarView(view: View) {
        widgetTheme.themeSettings.progressBarView = view
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        flContainer.addView(view, params)
    }

    fun setStoryFeaturedStyle(style: StoryFeaturedStyle) {
        throw NullPointerException()
    }

    fun setStoryImageBorderColor(color: Int) {
        widgetTheme.themeSettings.storyImageBorderColor = color
    }

    fun setStoryImageBorderSize(size: Int) {
        widgetTheme.themeSettings.storyImageBorderSize = size
    }

    fun setStoryTextStyle(storyTextStyle: StoryTextStyle) {
        throw NullPointerException()
    }

    fun setStoryTitleHorizontalPadding(padding: Int) {
        widgetTheme.themeSettings.storyTitleHorizontalPadding = padding
    }

    /**
     * Sent to the viewer through its value as URL_PRESENTATION_BEHAVIOUR.
     */
    fun setURLPresentationBehaviour(behaviour: LinkOpenMode) {
        widgetTheme.themeSettings.urlPresentationBehaviour = behaviour
    }

    fun setWidgetBackgroundColor(color: Int) {
        widgetTheme.themeSettings.widgetBackgroundColor = color
    }

    fun setWidgetBorderColor(color: Int) {
        widgetTheme.themeSettings.widgetBorderColor = color
    }

    fun setWidgetBorderRadius(radius: Int) {
        // The radius is stored in px as a Float, or null when dpToPx yields null.
        val radiusPx = AttributeUtils.dpToPx(radius)
        widgetTheme.themeSettings.widgetBorderRadius = radiusPx?.toFloat()
    }

    fun setWidgetBorderWidth(width: Int) {
        widgetTheme.themeSettings.widgetBorderWidth = width
    }

    fun setWidgetHorizontalSpacing(spacing: Int) {
        widgetTheme.themeSettings.widgetHorizontalSpacing = spacing
    }

    /**
     * setupAccessibilityButtons reads this: VERTICAL_CENTERED_CONTROLS shows the swipe buttons
     * even without TalkBack.
     */
    fun setWidgetScrollNavigationOptions(behaviour: ScrollNavigationOptions) {
        widgetTheme.themeSettings.scrollNavigationOptions = behaviour
    }

    fun setWidgetTitleBorderColor(color: Int) {
        widgetTheme.themeSettings.widgetTitleBorderColor = color
    }

    fun setWidgetTitleBorderWidth(width: Int) {
        widgetTheme.themeSettings.widgetTitleBorderWidth = width
    }

    fun setWidgetTitleStyle(widgetTitleStyle: WidgetTitleStyle) {
        throw NullPointerException()
    }

    fun setWidgetVerticalSpacing(spacing: Int) {
        widgetTheme.themeSettings.widgetVerticalSpacing = spacing
    }

    companion object {

        /**
         * Reapplies the whole theme each time it runs, including a new layout manager, and hands
         * the theme to the adapter first. itemCount only decides whether the recycler padding is
         * set.
         */
        @JvmStatic
        fun applyTheme(view: StoriesView, itemCount: Int) {
            view.isUpdating.set(true)
            view.storiesAdapter.config = view.widgetTheme
            view.setupAccessibilityButtons(view.isTalkBackEnabled())
            val theme = view.widgetTheme
            val recycler = view.recycler

            // == layout manager ==
            recycler.layoutManager = when (theme.getWidgetType()) {
                StoriesWidgetType.CAROUSEL ->
                    LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                StoriesWidgetType.GRID -> {
                    if (view.widgetLayout == WidgetLayout.FIXED) {
                        LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                    } else {
                        val behavior = theme.themeSettings.gridCollectionViewBehavior
                        if (behavior is AsymmetricGridBehavior) {
                            AsymmetricGridLayoutManager(view.context, theme, view.storiesAdapter, behavior.aspectRatio)
                        } else {
                            // The span count comes from themeSettings.gridColumns, then the
                            // widget's gridColumnsCount, then the default.
                            val spanCount = theme.themeSettings.gridColumns
                                ?: theme.widget?.gridColumnsCount
                                ?: theme.defaults.gridColumnCount
                            val orientation = if (theme.getWidgetType().name != "CAROUSEL") RecyclerView.VERTICAL else RecyclerView.HORIZONTAL
                            GridLayoutManager(view.context, spanCount, orientation, false)
                        }
                    }
                }
            }

            // == widget background and border ==
            val drawable = GradientDrawable()
            // The themeSettings radius is used as stored, while the other two are dp values
            // converted to px. The !! throws if dpToPx returns null for the default.
            drawable.cornerRadius = theme.themeSettings.widgetBorderRadius
                ?: (AttributeUtils.dpToPx(theme.configuration?.borderRadius)
                    ?: AttributeUtils.dpToPx(theme.defaults.widgetBorderRadius.toInt())!!).toFloat()
            // Color strings from the configuration go through AttributeUtils.parseColor before the
            // default is tried.
            drawable.setStroke(
                theme.getBorderWidth(),
                theme.themeSettings.widgetBorderColor
                    ?: theme.configuration?.borderColor?.let { AttributeUtils.parseColor(it) }
                    ?: theme.defaults.widgetBorderColor
            )
            drawable.setColor(
                theme.themeSettings.widgetBackgroundColor
                    ?: theme.configuration?.background?.let { AttributeUtils.parseColor(it) }
                    ?: theme.defaults.widgetBackgroundColor
            )
            view.mcvRoot.background = drawable

            val llContainer = view.llContainer
            val borderWidth = theme.getBorderWidth()
            val containerParams = llContainer.layoutParams as ViewGroup.MarginLayoutParams
            // Margins equal to the stroke width keep the content inside the drawn border; for
            // example, a width of 2 gives 2 on every side.
            containerParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth)
            llContainer.layoutParams = containerParams

            // With clipToPadding off, items scroll into the padding area instead of being cut off
            // at it.
            recycler.clipToPadding = false
            // The start padding is the horizontal spacing for FIXED layouts and carousels, and 0
            // for other grids. The end padding is always 0.
            val startPadding = if (view.widgetLayout == WidgetLayout.FIXED) {
                theme.getHorizontalSpacing()
            } else if (theme.getWidgetType() == StoriesWidgetType.CAROUSEL) {
                theme.getHorizontalSpacing()
            } else {
                0
            }
            // With no items and no title, the recycler keeps its previous padding.
            if (itemCount > 0 || theme.isTitleVisible()) {
                recycler.setPadding(startPadding, theme.getVerticalSpacing(), 0, theme.getVerticalSpacing())
            }

            // == widget title ==
            val tvTitle = view.tvTitle
            tvTitle.visibility = if (theme.isTitleVisible()) View.VISIBLE else View.GONE
            // The title text comes only from the configuration or the defaults; themeSettings has
            // no level for it.
            tvTitle.text = theme.configuration?.title ?: theme.defaults.widgetTitle
            // textSize takes sp, so the size is used as a plain number here, while setupWidgetSize
            // converts the same value with dpToPx.
            tvTitle.textSize = (theme.themeSettings.widgetTitleSize
                ?: theme.configuration?.titleSize
                ?: theme.defaults.widgetTitleSize).toFloat()
            tvTitle.contentDescription = "Stories title"
            tvTitle.setTextColor(
                theme.themeSettings.widgetTitleColor
                    ?: theme.configuration?.titleColor?.let { AttributeUtils.parseColor(it) }
                    ?: theme.defaults.widgetTitleColor
            )
            // The font comes from themeSettings, then the configured font whose configProperty is
            // title_font, then the default. When all are null, the typeface stays unchanged.
            val titleFont = theme.themeSettings.widgetTitleFont
                ?: theme.fonts?.firstOrNull { it.configProperty == "title_font" }?.fontId
                ?: theme.defaults.widgetTitleFont
            AttributeUtils.ensureInitialized(tvTitle.context)
            titleFont?.let { tvTitle.typeface = Typeface.create(it, Typeface.NORMAL) }
            // headerAlign has no themeSettings level. LEFT and RIGHT map to START and END, so they
            // swap under an RTL layout.
            tvTitle.gravity = when (TitleAlignment.of(theme.configuration?.headerAlign ?: theme.defaults.widgetTitleAlign)) {
                TitleAlignment.LEFT -> Gravity.START or Gravity.CENTER_VERTICAL
                TitleAlignment.RIGHT -> Gravity.END or Gravity.CENTER_VERTICAL
                TitleAlignment.CENTER -> Gravity.CENTER
            }
            // A fresh LinearLayout params copy replaces the old one, giving top and left margins
            // from the spacings and no right or bottom margin.
            val titleParams = LinearLayout.LayoutParams(tvTitle.layoutParams)
            titleParams.topMargin = theme.getVerticalSpacing()
            titleParams.leftMargin = theme.getHorizontalSpacing()
            titleParams.rightMargin = 0
            titleParams.bottomMargin = 0
            tvTitle.layoutParams = titleParams

            // == title border ==
            val vHeaderBorder = view.vHeaderBorder
            val titleBorderWidth = theme.getTitleBorderWidth()
            // The divider shows only with a visible title and a positive width, which matches the
            // titleBorderHeight term in setupWidgetSize.
            if (theme.isTitleVisible() && titleBorderWidth > 0) {
                vHeaderBorder.visibility = View.VISIBLE
                vHeaderBorder.setBackgroundColor(
                    theme.themeSettings.widgetTitleBorderColor
                        ?: theme.configuration?.headerBorderColor?.let { AttributeUtils.parseColor(it) }
                        ?: theme.defaults.widgetTitleBorderColor
                )
                val borderParams = LinearLayout.LayoutParams(vHeaderBorder.layoutParams)
                borderParams.height = titleBorderWidth
                borderParams.topMargin = theme.getVerticalSpacing()
                vHeaderBorder.layoutParams = borderParams
            } else {
                vHeaderBorder.visibility = View.GONE
            }

            // == error message ==
            view.tvErrorMsg.setTextColor(theme.getErrorMessageColor())
            val tvErrorMsg = view.tvErrorMsg
            tvErrorMsg.setTextColor(theme.getErrorMessageColor())
            // defaultFont is applied only when it is non-null; otherwise the current typeface
            // stays.
            theme.defaultFont()?.let { tvErrorMsg.typeface = Typeface.create(it, Typeface.NORMAL) }
            AttributeUtils.ensureInitialized(tvErrorMsg.context)

            // == default progress bar tint ==
            if (theme.themeSettings.progressBarView == null) {
                // Only the built-in bar is tinted; a custom progressBarView keeps its own colors.
                // SRC_ATOP paints the drawable's opaque pixels in the chosen color.
                val indeterminateDrawable = view.progressBar.indeterminateDrawable
                val progressColor = theme.themeSettings.progressBarColor ?: theme.defaults.progressBarColor
                indeterminateDrawable.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(progressColor, BlendModeCompat.SRC_ATOP)
            }
            view.isUpdating.set(false)
        }

        @JvmStatic
        fun updateWidgetSize(view: StoriesView, list: List<StoryItem2>?) {
            // Gives code outside the class a way to run the private size computation.
            view.setupWidgetSize(list)
        }

        @JvmStatic
        fun updateDisplayState(view: StoriesView, state: Int) {
            // State 2 hides the list while keeping its space and shows the error text. State 3
            // shows progress unless showProgressBar is explicitly false. Any other state shows the
            // list and hides both the error text and the progress indicator.
            view.recycler.visibility = if (state != 2) View.VISIBLE else View.INVISIBLE
            view.tvErrorMsg.visibility = if (state == 2) View.VISIBLE else View.GONE
            var progressVisibility = View.VISIBLE
            if (state == 3) {
                val showProgressBar = view.widgetTheme.themeSettings.showProgressBar
                if (showProgressBar != null && !showProgressBar) {
                    progressVisibility = View.GONE
                }
            } else {
                progressVisibility = View.GONE
            }
            // When a custom progress view is set, it takes the visibility instead of the built-in
            // bar, which keeps its current visibility.
            val progressView = view.widgetTheme.themeSettings.progressBarView
            if (progressView != null) {
                progressView.visibility = progressVisibility
                return
            }
            view.progressBar.visibility = progressVisibility
        }
    }
}
