/*
 * Wraps Room's builder so that the two migration flags can be set before build(). Each build()
 * call creates a new StorifymeDatabase instance over the same fixed file.
 */
package app.database

import android.content.Context
import androidx.room.Room
import com.calbedex.android_sdk.db.StorifymeDatabase

/**
 * Builds the SDK's Room database. [kind] is the builder kind the manager passes (1, the story cache).
 */
class DatabaseBuilder(private val context: Context, kind: Int) {
    /** When false, a schema change without a migration recreates the tables. */
    var requireMigration = true

    /** When true, opening with an older schema version recreates the tables. */
    var allowDestructiveMigrationOnDowngrade = false

    fun build(): StorifymeDatabase {
        val builder = Room.databaseBuilder(context, StorifymeDatabase::class.java, "storifyme.db")
        if (!requireMigration) builder.fallbackToDestructiveMigration()
        // The downgrade fallback is applied independently of requireMigration, so both fallbacks
        // can be enabled at once.
        if (allowDestructiveMigrationOnDowngrade) builder.fallbackToDestructiveMigrationOnDowngrade()
        return builder.build()
    }
}
