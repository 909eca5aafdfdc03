/*
 * Lazily builds one StoryViewerListener wrapping a DataStore, for use as a property delegate on a
 * Context. The first read takes a lock, derives migrations and a file producer from the
 * application context, builds the store and caches it. Later reads return the cached object
 * without locking.
 */
package app.storage

import android.content.Context
import app.adapter.SuspendAdapter
import kotlinx.coroutines.CoroutineScope
import app.datastore.DataStore
import app.datastore.MigrationInitializer
import app.inline.DeferredValue
import app.listener.StoryViewerListener
import app.support.DefaultCorruptionHandler
import kotlin.reflect.KProperty

internal class DataStoreDelegate(
    private val dataStoreName: String,
    private val corruptionHandler: SuspendAdapter?,
    private val produceMigrations: (Context) -> List<*>,
    private val scope: CoroutineScope
) {
    /**
     * Volatile so that a value published inside the lock is visible to the unlocked fast-path
     * read.
     */
    @Volatile private var INSTANCE: StoryViewerListener? = null
    private val lock = Any()

    operator fun getValue(thisRef: Context, property: KProperty<*>): StoryViewerListener {
        INSTANCE?.let { return it }

        // Created once under the lock; later reads use the cached instance
        return synchronized(lock) {
            INSTANCE ?: run {
                // The application context is used so the cached object keeps no reference to the
                // caller's own Context.
                val applicationContext = thisRef.applicationContext

                val migrations   = produceMigrations(applicationContext)
                // Passed as a lambda, so the file is located only when the producer is invoked,
                // not here.
                val fileProducer = { applicationContext.dataStoreFile(dataStoreName) }

                val newInstance = StoryViewerListener(
                    DataStore(
                        DeferredValue(fileProducer, 5),
                        listOf(MigrationInitializer(migrations, null)),
                        corruptionHandler ?: DefaultCorruptionHandler(28), // default handler when none is given
                        scope
                    )
                )

                // Assigned inside the lock before returning, so callers waiting on the lock see it
                // and skip creation.
                INSTANCE = newInstance
                newInstance
            }
        }
    }
}
