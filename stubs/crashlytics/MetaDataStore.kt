// Stand-in for Crashlytics' MetaDataStore (named X5.h_2 by the merged user-metadata constructor of WidgetConfigDao_Impl).
package X5

/** Crashlytics' MetaDataStore over a FileStore. */
class h_2(val fileStore: b6.c_2)
