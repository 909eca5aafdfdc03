/*
 * Reads the story position and query params from the fragment's arguments, then runs view setup
 * once started.
 */
package app.slider

import android.view.View
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.launch

internal suspend fun StoryFragment.loadArguments(view: View) {
    arguments?.let {
        val queryParams = it.getString("query_params")
        currentIndex = it.getInt("position")
        storyParams?.queryParams = queryParams
    }
    // The block waits for the started state and is cancelled if the lifecycle is destroyed.
    viewLifecycleOwner.lifecycle.whenStarted {
        launch {
            val context = requireContext()
            ViewSetupCoroutine(this@loadArguments, view)()
        }
    }
}
