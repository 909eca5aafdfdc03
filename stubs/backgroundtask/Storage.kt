// Stand-in for an unknown SDK's config applier (storage.CursorUtil.applyConfig), used by kind 12 of the merged
// runnable app.tasks.BackgroundTask: the parsed JSON is handed to the zone task.
package storage

import android.content.Context
import org.json.JSONObject
import zones.ZoneTask

object CursorUtil {
    fun applyConfig(config: JSONObject, zone: ZoneTask, context: Context) {
        zone.config = config
    }
}
