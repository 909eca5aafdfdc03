// Stand-in for Crashlytics' CrashlyticsBackgroundWorker (named W5.e_2 by the merged user-metadata constructor of WidgetConfigDao_Impl).
package W5

/** Crashlytics' background worker: the executor of metadata writes. */
class e_2
