// Stand-in for androidx.recyclerview.widget.DiffUtil's package-private parts that WidgetUpdater's
// inlined copy of calculateDiff uses (R8 names): k = Diagonal, n_2 = Range, o_2 = Snake,
// p_2.a = DIAGONAL_COMPARATOR, l_2 = DiffResult (dispatches removals, insertions and changes; no move detection).
package T1

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class k(@JvmField val x: Int, @JvmField val y: Int, @JvmField val size: Int)

class n_2 {
    @JvmField var a = 0 // old list start
    @JvmField var b = 0 // old list end
    @JvmField var c = 0 // new list start
    @JvmField var d = 0 // new list end

    fun a() = d - c // new size

    fun b() = b - a // old size
}

class o_2 {
    @JvmField var a = 0 // start x
    @JvmField var b = 0 // start y
    @JvmField var c = 0 // end x
    @JvmField var d = 0 // end y
    @JvmField var e = false // found by the backward pass

    fun a() = minOf(c - a, d - b) // diagonal size
}

object p_2 {
    @JvmField
    val a: Comparator<k> = Comparator { o1, o2 -> o1.x - o2.x }
}

class l_2(
    private val callback: DiffUtil.Callback,
    diagonals: List<k>,
    oldItemStatuses: IntArray,
    newItemStatuses: IntArray
) {
    private val diagonals = ArrayList<k>().apply {
        val first = diagonals.firstOrNull()
        if (first == null || first.x != 0 || first.y != 0) add(k(0, 0, 0))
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
                if (!callback.areContentsTheSame(diagonal.x + j, diagonal.y + j)) adapter.notifyItemChanged(diagonal.x + j)
            }
            posX = diagonal.x
            posY = diagonal.y
        }
    }
}
