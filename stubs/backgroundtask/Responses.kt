// Stand-in for an unknown library's reply callback, used by the else kind of the merged runnable app.tasks.BackgroundTask.
package responses

fun interface Responder {
    fun success(result: Any?)
}
