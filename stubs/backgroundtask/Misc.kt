// Stand-ins for the library pieces the other merged kinds of app.tasks.BackgroundTask use (none is reached by the SDK):
// androidx.core's WindowInsetsAnimationCompat start dispatch (kind 11), Crashlytics' ReportQueue sender (kind 13),
// Play services' deferred lifecycle replay (kind 14), Firebase Messaging's "message handled" ack (kind 16), and
// small helpers of unknown libraries (kinds 1, 12, 15, else).
package app.tasks

import android.graphics.Insets

class AnimationBounds(val lowerBound: Insets, val upperBound: Insets)
