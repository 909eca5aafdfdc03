/*
 * Each click launches ItemTapCoroutine in the adapter's scope with the story, position and view
 * given at construction. The clicked view argument is ignored, and onClick does not wait for the
 * coroutine.
 */
package app.stories2

import android.view.View
import kotlinx.coroutines.launch
import app.story.StoryItem2

class OnItemClickListener(
    private val adapter: StoriesAdapter,
    private val story: StoryItem2,
    private val position: Int,
    private val itemView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {

        adapter.scope.launch {
            ItemTapCoroutine(
                adapter,
                story,
                position,
                itemView
            )
        }
    }
}
