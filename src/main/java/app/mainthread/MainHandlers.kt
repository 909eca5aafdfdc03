package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import app.mainthread.HandlerContext

/**
 * Main thread [Handler] helpers.
 */
object MainHandlers{
    /**
     * Any failure in creating the handler, such as a reflection error other than
     * NoSuchMethodException, leaves this null instead of failing class initialisation.
     */
    private val mainDispatcher: HandlerContext? = runCatching {
        HandlerContext(createMainHandler(Looper.getMainLooper()), false)
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates an asynchronous [Handler] for [looper] where the platform allows it,
     * otherwise a plain [Handler].
     */
    @JvmStatic
    fun createMainHandler(looper:Looper):Handler =
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            // Reached through reflection. Messages from an asynchronous handler are not held back
            // by synchronous barriers on the looper.
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }else{
            // Only NoSuchMethodException falls back; other reflection failures propagate to the
            // caller.
            try{
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.java
                )
                // The last argument requests an asynchronous handler; the callback is left null.
                constructor.newInstance(looper,null,true) as Handler
            }catch(e:NoSuchMethodException){
                // OK, falling back to the pre-existing constructor
                Handler(looper)
            }
        }
}
