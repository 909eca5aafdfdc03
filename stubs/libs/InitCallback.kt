// Stand-in for androidx.emoji2's EmojiCompat.InitCallback, used by kind 4 of the merged fragment R.DispatchTask.
package app.startup

abstract class Callback {
    open fun onInitialized() {}
    /**
     * Takes no argument here; EmojiCompat's InitCallback.onFailed receives the Throwable.
     */
    open fun onFailed() {}
}
