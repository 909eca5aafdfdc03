/*
 * Lists the two outcomes that a tap on a story with a deeplink can resolve to.
 */
package presentation

/** Dart's choice for a tapped story that has a deeplink. */
enum class StoryPresentation {
    OPEN_STORY_BY_DEFAULT,
    IGNORE_PRESENTING_STORY,
}
