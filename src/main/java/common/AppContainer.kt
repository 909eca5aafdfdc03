/*
 * Holds two helpers: one step of a hashCode accumulation and a debug log under the tag
 * AppContainer.
 */
package common

object AppContainer {
    /**
     * One step of a hand-written hashCode: adds the value (0 for null), then multiplies by 31.
     */
    fun hashInt(value: Int?, acc: Int) = (acc + (value ?: 0)) * 31

    // Debug log line of the merged config-file reader (BackgroundTask kind 12).
    fun log(message: String?) {
        // A null message is logged as the text "null".
        android.util.Log.d("AppContainer", message.toString())
    }
}
