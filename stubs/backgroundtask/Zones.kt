// Stand-in for an unknown SDK's zone configuration task and config applier (kind 12 of the merged runnable
// app.tasks.BackgroundTask reads a JSON file and hands it over).
package zones

import org.json.JSONObject

class ZoneTask {
    var config: JSONObject? = null
}
