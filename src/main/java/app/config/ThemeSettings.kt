/*
 * A mutable holder of optional style and behaviour overrides for the stories widget. Every
 * property starts null, and nothing here checks ranges or combinations, so any value that is set
 * is passed on exactly as given. Colors are Int color values, radii are Float, and fonts are
 * Strings. Option objects and enums choose the layout, link opening and playback.
 */
package app.config

import android.view.View
import model.DynamicData
import app.options.GridCollectionViewBehavior
import app.options.LinkOpenMode
import app.options.PlaybackMode
import app.options.ScrollNavigationOptions

/**
 * The app's own widget theme overrides (sizes in px). A null value means "not set", so the theme
 * falls back to the server configuration, then to DefaultConfiguration.
 */
class ThemeSettings(var dynamicData: MutableList<DynamicData>? = null) {
    var widgetBackgroundColor: Int? = null
    var widgetBorderWidth: Int? = null
    var widgetBorderColor: Int? = null
    /**
     * Radii are Float, so fractional px corners survive, while the other sizes are whole Int px.
     */
    var widgetBorderRadius: Float? = null
    var widgetTitleVisible: Boolean? = null
    var widgetTitleFont: String? = null
    var widgetTitleSize: Int? = null
    var widgetTitleColor: Int? = null
    var widgetTitleBorderColor: Int? = null
    var widgetTitleBorderWidth: Int? = null
    var widgetHorizontalSpacing: Int? = null
    var widgetVerticalSpacing: Int? = null
    var widgetType: StoriesWidgetType? = null
    var posterSpacing: Int? = null
    var storyImageHeight: Int? = null
    var storyImageWidth: Int? = null
    var storyImageBorderRadius: Float? = null
    var storyImageBorderColor: Int? = null
    var storyImageBorderSize: Int? = null
    var itemBorderPadding: Int? = null
    /**
     * This radius is a whole Int, unlike the Float image and border radii.
     */
    var badgeCornerRadius: Int? = null
    var storyTitleHorizontalPadding: Int? = null
    var storyTitleVisible: Boolean? = null
    var storyTitleFont: String? = null
    var storyTitleSize: Int? = null
    var storyTitleColor: Int? = null
    var progressBarColor: Int? = null
    var posterMaxLines: Int? = null
    var playIconColor: Int? = null
    var playIconSize: Int? = null
    var featuredFont: String? = null
    var featuredBorderColor: Int? = null
    var featuredBackgroundColor: Int? = null
    var featuredTitleSize: Int? = null
    var featuredBorderWidth: Int? = null
    var featuredSeenBorderColor: Int? = null
    var liveBadgeVisible: Boolean? = null
    var liveFont: String? = null
    var liveBorderColor: Int? = null
    var liveTextColor: Int? = null
    var liveTitleSize: Int? = null
    var labelText: String? = null
    var labelBackgroundColor: Int? = null
    var newText: String? = null
    var newTextColor: Int? = null
    var newBackgroundColor: Int? = null
    var newBadgeVisible: Boolean? = null
    var seenColor: Int? = null
    var seenBorderWidth: Int? = null
    var seenOpacity: Int? = null
    var gridColumns: Int? = null
    var posterTitleLines: Int? = null
    var animateStoryOpening: Boolean? = null
    var playButtonSize: Int? = null
    /**
     * This is an object rather than a code: AsymmetricGridBehavior carries the first story's
     * height ratio.
     */
    var gridCollectionViewBehavior: GridCollectionViewBehavior? = null
    var playbackOptions: PlaybackMode? = null
    /**
     * Holds a strong reference to the View, and through it to its Context, for as long as these
     * settings live.
     */
    var progressBarView: View? = null
    /**
     * LinkOpenMode picks either an in-app browser tab or an external app for story links.
     */
    var urlPresentationBehaviour: LinkOpenMode? = null
    var scrollNavigationOptions: ScrollNavigationOptions? = null
    // Audio codes as StoriesPlatformView stores them: behaviour 1..3, default state 1..2
    var audioBehaviour: Int? = null
    /**
     * 1 is muted and 2 is unmuted, which is SoundState's ordinal + 1.
     */
    var audioDefaultState: Int? = null
    var audioEnabled: Boolean? = null
    var audioUnmuteOnOutputChange: Boolean? = null
    var showProgressBar: Boolean? = null
    var pressAnimationEnabled: Boolean? = null
    var pressAnimationDuration: Int? = null
    /**
     * Zero or negative limits are not rejected here.
     */
    var storiesLimit: Int? = null
}
