// Stand-in for an unknown library's pending-items holder (named views.StoryViewHolder here; not the stories widget's
// app.stories2.StoryViewHolder), used by kind 15 of the merged runnable app.tasks.BackgroundTask.
package views

class StoryViewHolder {
    val pendingItems = ArrayList<Any?>()
    var dispatchedVersion = -1
        private set

    fun dispatch(version: Int) {
        dispatchedVersion = version
    }
}
