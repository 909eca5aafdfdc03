// Stand-in for androidx.core's WindowInsetsAnimationCompat.BoundsCompat (the lower and upper insets), used by kind 11
// of the merged runnable app.tasks.BackgroundTask.
package app.tasks

import android.graphics.Insets

class AnimationBounds(val lowerBound: Insets, val upperBound: Insets)
