/*
 * Setting the adapter before setCurrentItem gives the pager pages to jump to; false makes the jump
 * instant, without scrolling.
 */
package app.slider

/**
 * Puts the adapter on the pager and shows the page at the fragment's current index.
 */
class SliderRunnable(private val fragment: SliderFragment, private val kind: Int) : Runnable {
    override fun run() {
        fragment.viewPager2.adapter = fragment.sliderAdapter
        fragment.viewPager2.setCurrentItem(fragment.currentIndex.get(), false)
    }
}
