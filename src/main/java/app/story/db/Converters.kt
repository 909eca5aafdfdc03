package app.story.db

/** The widget tables' type converters (R8-merged converter classes R4.C_2 / R4.F_2). */
typealias Converters = R4.C_2

typealias FontConverters = R4.F_2

/** The insertion adapter of the widget tables. */
internal typealias InsertionAdapter = WidgetEntityInsertAdapter
