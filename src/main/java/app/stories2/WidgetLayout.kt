/*
 * Enum of the two widget layouts, DYNAMIC and FIXED.
 */
package app.stories2

enum class WidgetLayout { DYNAMIC, FIXED }
