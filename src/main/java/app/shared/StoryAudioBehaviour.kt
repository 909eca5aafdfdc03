/*
 * For example, code 2 maps to values()[1], APPLY_CHANGE_FOR_SINGLE_STORY.
 */
package app.shared

/**
 * Codes 1, 2 and 3 are ordinal + 1.
 */
enum class StoryAudioBehaviour {
    APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES, APPLY_CHANGE_FOR_SINGLE_STORY, APPLY_CHANGE_FOR_PRESENTED_STORIES
}
