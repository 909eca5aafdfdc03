/*
 * Holds a request outcome as a status plus either data or an error; this constructor never yields
 * LOADING.
 */
package api

/**
 * Outcome of a backend request: an Exception gives ERROR with [error], any other value SUCCESS with
 * [data].
 */
class ApiResult(value: Any?) {
    enum class Status { SUCCESS, ERROR, LOADING }

    val status: Status = if (value is Exception) Status.ERROR else Status.SUCCESS
    val data: Any? = if (value is Exception) null else value
    val error: Exception? = value as? Exception
}
