/*
 * Holds one StoryItem view and a busy flag that only setBusy may change from outside.
 */
package app.stories2

import androidx.recyclerview.widget.RecyclerView
import com.calbedex.android_sdk.ui.view.StoryItem

class StoryViewHolder internal constructor(storyItem: StoryItem) : RecyclerView.ViewHolder(storyItem) {
    var isBusy = false
        private set

    fun setBusy(busy: Boolean) {
        isBusy = busy
    }
}
