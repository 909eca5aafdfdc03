// Stand-in for the Flutter engine's platform view types (PlatformView, PlatformViewFactory, PlatformViewRegistry).
// A plain registry: the host creates a registered view type with its id and creation params.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /**
     * A repeated id replaces the factory and returns false; Flutter keeps the first factory.
     */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.put(viewTypeId, factory) == null

    /** What the engine does when Dart embeds [viewTypeId]: the factory builds the view from the creation params. */
    fun createView(context: Context, viewTypeId: String, viewId: Int, args: Any?): PlatformView =
        factories.getValue(viewTypeId).create(context, viewId, args)
}
