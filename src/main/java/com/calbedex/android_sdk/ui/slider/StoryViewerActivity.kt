/*
 * Shows the story slider in a full-window activity. onCreate closes the activity when the SDK is
 * not initialized or the intent has no "data" bundle. Otherwise it builds a SliderFragment,
 * attaches it to the manager and commits it into R.id.content. dispatchKeyEvent turns keys other
 * than back into slider actions on that fragment. It shares the fragment's keyPressHandled flag
 * across events, so only the first event of each press acts.
 */
package com.calbedex.android_sdk.ui.slider

import android.os.Bundle
import android.view.KeyEvent
import app.base.BaseActivity
import com.calbedex.android_sdk.R
import calbedex.sdk.CalbedexMeManager
import app.slider.ControllerCallback
import app.slider.SliderFragment
import app.shared.SoundState
import app.viewer.StoryViewerListener

internal class StoryViewerActivity : BaseActivity() {
    /**
     * Null until onCreate passes both early exits; while it is null, dispatchKeyEvent hands every
     * event to super.
     */
    var sliderFragment: SliderFragment? = null
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // This check comes before any use of CalbedexMeManager.instance, so an uninitialized SDK
        // closes the activity without reading it.
        if (!CalbedexMeManager.isSdkInitialized) {
            supportFinishAfterTransition()
            return
        }
        val instance = CalbedexMeManager.instance

        val contentView = window.decorView
        // The decor view takes the manager's defaultColor before the layout is inflated, so this
        // color shows behind the content.
        contentView.setBackgroundColor(instance.defaultColor)
        setContentView(R.layout.activity_viewer_state)

        // This bundle becomes the fragment's stateBundle; without it the viewer closes before any
        // fragment is created.
        val data = intent?.getBundleExtra("data")
        if (data == null) {
            supportFinishAfterTransition()
            return
        }
        sliderFragment = SliderFragment().apply {
            viewerActivity = this@StoryViewerActivity

            val manager = CalbedexMeManager.instance
            // The viewer listener and controller callback are attached to the manager only once
            // per fragment, guarded by listening.
            if (!listening) {
                manager.storyViewerListener = StoryViewerListener(this)
                manager.sessionCallback = ControllerCallback(this, 1)
                listening = true
            }

            // Stories reload only when the bundle's "id" differs from currentStoryId. A missing
            // "id" reads as 0.
            if (data.getLong("id", 0) != currentStoryId) {
                // soundStarted is cleared and the new bundle is stored before updateStories runs
                // for the new id.
                soundStarted = false
                stateBundle = data
                updateStories(false)
            }

            popBackStack = true
            val fragmentManager = this@StoryViewerActivity.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            // The fragment replaces whatever is in R.id.content, which comes from
            // activity_viewer_state.
            fragmentTransaction.replace(R.id.content, this)
            fragmentTransaction.commit()
        }
    }

    /**
     * Handled keys return false without calling super. Back and null events always go to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val fragment = sliderFragment ?: return super.dispatchKeyEvent(event)

        if (event != null && event.keyCode != KeyEvent.KEYCODE_BACK) {
            // Each key press is handled once; its key-up resets the flag.
            if (fragment.keyPressHandled) {
                if (event.action == KeyEvent.ACTION_UP) {
                    fragment.keyPressHandled = false
                }
                // Auto-repeated key-downs while a key is held also land here and are dropped,
                // because only ACTION_UP clears the flag.
                return false
            } else {
                fragment.keyPressHandled = true
            }
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    fragment.navigator.showNextSlide()
                    return false
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    fragment.navigator.showPreviousSlide()
                    return false
                }
                // There is no return here, so volume keys still reach super and change the system
                // volume after the pages get state 2.
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (fragment.sliderAdapter.audioState?.unmuteOnOutputChange == true) {
                        val pages = fragment.pageViews
                        for (page in pages) {
                            page.dispatchPlayState(
                                2,
                                fragment.currentIndex.get()
                            )
                        }
                    }
                }
                KeyEvent.KEYCODE_M -> {
                    // An audioState of UNMUTED sends 1 to every page; any other state, or a null
                    // audioState, sends 2.
                    val soundState = if (fragment.sliderAdapter.audioState?.state != SoundState.UNMUTED) 2 else 1
                    val pages = fragment.pageViews
                    for (page in pages) {
                        page.dispatchPlayState(
                            soundState,
                            fragment.currentIndex.get()
                        )
                    }
                    return false
                }
                KeyEvent.KEYCODE_SPACE -> {
                    for (page in fragment.pageViews) {
                        // Only the page showing the fragment's current index reacts: playbackState
                        // 1 pauses it, 2 resumes it, and any other value is left alone.
                        if (page.currentIndex == fragment.currentIndex.get()) {
                            when (page.playbackState) {
                                1 -> {
                                    page.pauseStory(null)
                                }
                                2 -> {
                                    page.resumeStory()
                                }
                            }
                        }
                    }
                    return false
                }
                KeyEvent.KEYCODE_ESCAPE -> {
                    fragment.closeViewer()
                    return false
                }
            }
        }

        // Unlisted keys still set keyPressHandled on their first event and reach super, but their
        // key-up is then taken by the branch above and never reaches super.
        return super.dispatchKeyEvent(event)
    }
}
