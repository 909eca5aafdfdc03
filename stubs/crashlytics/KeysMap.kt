// Stand-in for Crashlytics' custom-keys map holder (named R4.j0_2 by the merged user-metadata constructor of WidgetConfigDao_Impl).
package R4

/** The custom keys (or, when [isInternal], the internal keys) of the user metadata [owner]. */
class j0_2(val owner: Any, val isInternal: Boolean)
