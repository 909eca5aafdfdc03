// Stand-in for androidx.recyclerview.widget.DiffUtil's package-private parts that WidgetUpdater's
// inlined copy of calculateDiff uses: Diagonal, Range, Snake, DIAGONAL_COMPARATOR and DiffResult
// (dispatches removals, insertions and changes; no move detection).
package androidx.recyclerview.widget

class Diagonal(@JvmField val x: Int, @JvmField val y: Int, @JvmField val size: Int)

class Range {
    @JvmField var oldListStart = 0
    @JvmField var oldListEnd = 0
    @JvmField var newListStart = 0
    @JvmField var newListEnd = 0

    fun newSize() = newListEnd - newListStart

    fun oldSize() = oldListEnd - oldListStart
}

class Snake {
    @JvmField var startX = 0
    @JvmField var startY = 0
    @JvmField var endX = 0
    @JvmField var endY = 0
    @JvmField var reverse = false // found by the backward pass

    fun diagonalSize() = minOf(endX - startX, endY - startY)
}

@JvmField
val DIAGONAL_COMPARATOR: Comparator<Diagonal> = Comparator { o1, o2 -> o1.x - o2.x }

/**
 * The status arrays are ignored here, while DiffUtil fills them to detect moves.
 */
class DiffResult(
    private val callback: DiffUtil.Callback,
    diagonals: List<Diagonal>,
    oldItemStatuses: IntArray,
    newItemStatuses: IntArray
) {
    private val diagonals = ArrayList<Diagonal>().apply {
        val first = diagonals.firstOrNull()
        if (first == null || first.x != 0 || first.y != 0) add(Diagonal(0, 0, 0))
        addAll(diagonals)
    }

    fun dispatchUpdatesTo(adapter: RecyclerView.Adapter<*>) {
        var posX = callback.oldListSize
        var posY = callback.newListSize
        for (i in diagonals.indices.reversed()) {
            val diagonal = diagonals[i]
            val endX = diagonal.x + diagonal.size
            val endY = diagonal.y + diagonal.size
            if (posX > endX) adapter.notifyItemRangeRemoved(endX, posX - endX)
            if (posY > endY) adapter.notifyItemRangeInserted(endX, posY - endY)
            for (j in 0 until diagonal.size) {
                // Each changed item is notified alone with no payload, while DiffUtil batches
                // adjacent changes and passes getChangePayload.
                if (!callback.areContentsTheSame(diagonal.x + j, diagonal.y + j)) adapter.notifyItemChanged(diagonal.x + j)
            }
            posX = diagonal.x
            posY = diagonal.y
        }
    }
}
