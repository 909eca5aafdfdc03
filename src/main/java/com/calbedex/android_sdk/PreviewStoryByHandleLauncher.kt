/*
 * Opens one story, chosen by its handle, in CalbedexMeHandlerActivity, but only when the SDK
 * reports it is initialized; otherwise the call does nothing. Before starting the activity it
 * gives StoryPageTracker the playback mode. It then passes the handle and the serialized query
 * parameters as intent extras and starts the activity with a slide-in-from-the-right animation.
 */
package com.calbedex.android_sdk

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity
import app.params.QueryParams
import app.options.PlaybackMode
import calbedex.sdk.CalbedexMeManager
import app.slider.StoryPageTracker

@Keep
class PreviewStoryByHandleLauncher private constructor(){
    fun launch(
        context: Context,
        handle: String,
        queryParams: QueryParams? = null,
        playbackMode: PlaybackMode? = null,
        intentFlags : Int? = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    ) {
        if (CalbedexMeManager.isSdkInitialized) {
            StoryPageTracker.INSTANCE.loadWidget(0L, playbackMode)
            val intent = Intent(context, CalbedexMeHandlerActivity::class.java)
            // A null intentFlags adds no flags, while the default adds no-history and
            // exclude-from-recents.
            intentFlags?.let {
                intent.addFlags(intentFlags)
            }
            intent.putExtra("handle",handle)
            intent.putExtra("query_params",queryParams?.toQueryString())
            val animation = ActivityOptions.makeCustomAnimation(context,R.anim.sdk_story_slider_slide_in_right, R.anim.nothing)
            context.startActivity(intent,animation.toBundle())
        }
    }

    companion object{
        /**
         * The private constructor makes this the only instance, created lazily on first access.
         */
        val INSTANCE by lazy { PreviewStoryByHandleLauncher() }
    }
}
