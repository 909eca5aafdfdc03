/*
 * Feeds the story viewer's pager: items holds the stories, and each createFragment call builds a
 * StoryFragment for one position, copying the adapter's current settings into it. Changing a
 * setting afterwards does not reach pages already built, so settings belong before the pager asks
 * for pages.
 */
package app.slider

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.model.AdsConfigEntity
import app.options.LinkOpenMode
import app.story.StoryItem2
import model.DynamicData
import java.lang.ref.WeakReference

/**
 * One story page per item of the viewer.
 */
class SliderAdapter(
    fragment: SliderFragment,
    val navigator: WeakReference<StoryNavigator>
) : FragmentStateAdapter(fragment) {
    val items = ArrayList<StoryItem2>()
    var experienceType = 1
    var dynamicData: Array<DynamicData>? = null
    var linkOpenMode: LinkOpenMode? = null
    var audioState: StoryAudioState? = null
    internal var adConfig: AdsConfigEntity? = null
    var topPadding = 0
    var bottomPadding = 0
    /**
     * -1 matches no position, since positions start at 0, so no page shows the tutorial until it
     * is set.
     */
    var initialIndex = -1
    var queryParams: String? = null

    override fun getItemCount() = items.size

    override fun createFragment(position: Int): Fragment = StoryFragment().apply {
        storyParams = items[position]
        storyPosition = position
        navigatorRef = navigator
        linkTarget = linkOpenMode
        dynamicData = this@SliderAdapter.dynamicData
        displayMode = experienceType
        safeAreaTopPadding = topPadding
        safeAreaBottomPadding = bottomPadding
        adsConfig = adConfig
        audioState = this@SliderAdapter.audioState
        // Only the page at initialIndex gets the tutorial; e.g. initialIndex 2 marks only the
        // third page.
        showTutorial = position == initialIndex
        // Position and query parameters also travel in the arguments bundle, which the fragment
        // keeps when it is recreated.
        arguments = bundleOf("position" to position, "query_params" to queryParams)
    }
}
