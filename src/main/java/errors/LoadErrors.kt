package errors

/**
 * The page was not fetched because a recent copy is kept (WidgetUpdater leaves the state as it is).
 */
class Cached : Exception()

/**
 * The last page was already loaded (WidgetUpdater stops paging).
 */
class EndOfPagination(message: String) : Exception(message)
