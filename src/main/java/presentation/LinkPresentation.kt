/*
 * Lists the two outcomes that a tap on a story link can resolve to.
 */
package presentation

/** Dart's choice for a link tapped inside a story. */
enum class LinkPresentation {
    OPEN_LINK_BY_DEFAULT,
    IGNORE_PRESENTING_LINK,
}
