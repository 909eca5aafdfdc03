/*
 * Lets DiffUtil compare two story lists, which the caller assigns to oldList and newList before
 * diffing.
 */
package diffing

import androidx.recyclerview.widget.DiffUtil
import app.story.StoryItem2

/**
 * Diff callback for the widget's story list: items match by story id, contents by the whole item.
 */
class ItemsCallback : DiffUtil.Callback() {
    var oldList: List<StoryItem2> = emptyList()
    var newList: List<StoryItem2> = emptyList()

    fun itemsEqual(oldPosition: Int, newPosition: Int) = oldList[oldPosition].story.id == newList[newPosition].story.id

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = itemsEqual(oldItemPosition, newItemPosition)

    /**
     * Items with the same id but different contents, such as a changed name, count as a change
     * rather than a removal plus an insertion.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
}
