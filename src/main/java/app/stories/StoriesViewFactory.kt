/*
 * Flutter calls create for every platform view; both branches build a StoriesPlatformView and
 * differ only in how args are cast.
 */
package app.stories

import android.content.Context
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.common.BinaryMessenger

/** Builds the platform views: [kind] 1 the stories widget, 0 the inline campaign view. */
class StoriesViewFactory(private val messenger: BinaryMessenger, private val kind: Int) : PlatformViewFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView = when (kind) {
        // Kind 1 accepts null args as a nullable map; any other kind asserts args non-null and
        // throws NullPointerException when none are passed.
        1 -> StoriesPlatformView(context, messenger, viewId, args as Map<String, Any?>?)
        else -> StoriesPlatformView(context, messenger, viewId, args!!)
    }
}
