/*
 * Lays out a story grid whose rows can differ in height. The column count comes from the theme.
 * After the standard GridLayoutManager layout, each attached child is moved into column i %
 * spanCount and stacked under the previous child in that column. Each child's height is derived
 * from the theme's border widths, gap, spacing, badge padding and image height. Child index i is
 * matched to storyProvider.stories[i], and a child without a matching story keeps the place super
 * gave it.
 */
package com.calbedex.android_sdk.ui.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.stories2.StoriesAdapter
import app.share.ReferralStore

internal class AsymmetricGridLayoutManager(
    context: Context,
    private val widgetTheme: ReferralStore,
    private val storyProvider: StoriesAdapter,
    val firstItemScale: Float
) : GridLayoutManager(context, widgetTheme.spanCount()) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        // With no recycler, the children keep the standard grid layout from super.
        if (recycler == null) return

        var totalSpace: Int
        val (cardSpacing, borderGap) = with(widgetTheme) {
            getVerticalSpacing() to getItemBorderGap()
        }

        val colCount = spanCount

        // Holds the next top y for each column. Each column starts at half the vertical spacing,
        // so spacing 8 starts every column at 4.
        val itemPositions = IntArray(colCount)
        for (i in 0 until colCount) {
            val minSize = cardSpacing / 2
            itemPositions[i] = minSize
        }

        for (i in 0 until childCount) {
            val currentChild = getChildAt(i) ?: continue
            // The child's index is used as the story index, and an index past the end of stories
            // skips that child.
            val dataItem = (if (i > -1 && i < storyProvider.stories.size) storyProvider.stories[i] else null) ?: continue

            // Only child 0 scales its image height, by firstItemScale.
            val scaledRatio = if (i == 0) firstItemScale else 1.0f
            val itemSize = when {
                // A story that is both seen and new takes the seen border width, because seen is
                // checked first.
                dataItem.isSeen -> widgetTheme.getSeenBorderWidth()
                dataItem.isNew -> widgetTheme.getLiveBorderWidth()
                else -> widgetTheme.getItemBorderWidth()
            }

            // Live items get padding only when the badge position is 2, and seen items get none. Other
            // items take the label position from configuration, falling back to defaults when it is 0.
            val dynamicPadding = when {
                (dataItem.isNew) -> if (widgetTheme.getBadgePosition() == 2) widgetTheme.getLiveBadgeSize().plus(8) else 0
                (dataItem.isNew || dataItem.isSeen) -> 0
                else -> {
                    var labelPosition = widgetTheme.configuration?.itemNewLabelPosition ?: 0
                    if (labelPosition == 0) {
                        labelPosition = widgetTheme.defaults.itemNewLabelPosition
                    }
                    if (labelPosition == 2) {
                        widgetTheme.getNewBadgeSize().plus(8)
                    } else {
                        0
                    }
                }
            }

            // Example: itemSize 100, borderGap 10, spacing 8, padding 0, height 50, scale 1.0
            // gives 110*2 + 8 + 0 + 50 = 278.
            totalSpace = ((itemSize + borderGap)*2 + cardSpacing + dynamicPadding + (widgetTheme.getItemImageHeight().times(scaledRatio))).toInt()

            // Example: with 3 columns, child 4 goes to column 1 at x equal to one child width.
            val targetColumn = i % colCount
            val x = getDecoratedMeasuredWidth(currentChild) * targetColumn + 0
            val y = itemPositions[targetColumn]
            val right = getDecoratedMeasuredWidth(currentChild) + x
            val bottom = totalSpace + y
            // The column's next top moves down by this child's height, so each column stacks
            // independently of the others.
            itemPositions[targetColumn] = bottom

            // The item decorations are taken from inside the slot, so the child is laid out
            // smaller than totalSpace by its top and bottom insets.
            val decoratedLeft = 0 + x + getLeftDecorationWidth(currentChild)
            val decoratedTop = 0 + y + getTopDecorationHeight(currentChild)
            val decoratedRight = 0 + right - getRightDecorationWidth(currentChild)
            val decoratedBottom = 0 + bottom - getBottomDecorationHeight(currentChild)

            currentChild.layout(
                decoratedLeft,
                decoratedTop,
                decoratedRight,
                decoratedBottom
            )
        }
    }
}

/**
 * Column count comes from themeSettings.gridColumns, then widget.gridColumnsCount, then
 * defaults.gridColumnCount.
 */
private fun ReferralStore.spanCount() =
    themeSettings.gridColumns ?: widget?.gridColumnsCount ?: defaults.gridColumnCount
