/*
 * Process-wide hooks that stay null until the widget sets them, so callers must invoke them
 * null-safely.
 */
package app.bridge

/**
 * Paging hooks between the widget and its open viewer: the viewer asks for more stories, the
 * widget hands the grown list back.
 */
object StoryPaging {
    var loadMoreStories: (() -> Unit)? = null
    var onMoreStoriesLoaded: ((Any?) -> Any?)? = null
}
