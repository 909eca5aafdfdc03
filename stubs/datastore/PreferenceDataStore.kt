// Stand-in for androidx.datastore's PreferenceDataStore wrapper, named app.listener.StoryViewerListener by the merged
// fragment app.storage.DataStoreDelegate (not the viewer registry app.viewer.StoryViewerListener).
package app.listener

import app.datastore.DataStore

class StoryViewerListener(val delegate: DataStore)
