package failure

/**
 * A failed load of stories or ads, wrapping its cause when there is one.
 */
class StoriesException(cause: Throwable? = null) : Exception(cause)
