/*
 * Models the steps of a load as a sealed hierarchy; a failure may still carry data.
 */
package monetize

/**
 * One step of a load flow (PageLoadCoroutine, FetchAdsFlow), as WidgetUpdater reads it:
 * LoadStarted (alias Loading) while loading, LoadSuccess with the data, LoadFailure with the error.
 */
sealed class LoadResult(val data: Any?, val error: Throwable?)

open class LoadStarted : LoadResult(null, null)

/**
 * Loading is a LoadStarted, so an "is LoadStarted" check matches both.
 */
class Loading : LoadStarted()

class LoadSuccess(data: Any?, val source: Int) : LoadResult(data, null)

class LoadFailure(data: Any?, error: Throwable?) : LoadResult(data, error)
