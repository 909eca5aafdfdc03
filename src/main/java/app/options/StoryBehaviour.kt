/*
 * A mutable options object: playbackMode starts null, and audioBehaviour starts at code 0, meaning
 * none.
 */
package app.options

/**
 * Per-open story options. audioBehaviour is a code: 0 none, 1 apply the last user change to all
 * future stories, 2 apply a change to a single story, 3 apply a change to the presented stories.
 */
class StoryBehaviour {
    var playbackMode: PlaybackMode? = null
    var audioBehaviour: Int = 0
}
