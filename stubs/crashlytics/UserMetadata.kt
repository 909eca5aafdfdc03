// Stand-in for Crashlytics' UserMetadata (its user id reference and metadata file store), named app.model.WidgetDao by
// kind 6 of the merged fragment app.task.DispatchTask (not one of the project's DAOs).
package app.model

import app.storage.MetadataStore
import java.util.concurrent.atomic.AtomicMarkableReference

class WidgetDao(@JvmField val metadataStore: MetadataStore) {
    @JvmField
    val markedValue = AtomicMarkableReference<String?>(null, false)
}
