// Stand-in for Crashlytics' MetadataFileStore, used by kind 6 of the merged fragment app.task.DispatchTask:
// it keeps what is written per session in memory.
package app.storage

class MetadataStore {
    val references = HashMap<String, String>()
    val maps = HashMap<String, Map<String, Any>>()
    val lists = HashMap<String, List<Map<String, Any>>>()

    fun writeReference(sessionId: String, value: String) {
        references[sessionId] = value
    }

    /**
     * Ignores isInternal, while Crashlytics keeps internal keys in a separate file.
     */
    fun writeMap(sessionId: String, values: Map<String, Any>, isInternal: Boolean) {
        maps[sessionId] = values
    }

    fun writeList(sessionId: String, values: List<Map<String, Any>>) {
        lists[sessionId] = values
    }
}
