// Stand-in for Crashlytics' FileStore (named b6.c_2 by the merged user-metadata constructor of WidgetConfigDao_Impl).
package b6

/** Crashlytics' FileStore (the metadata files' folder). */
class c_2
