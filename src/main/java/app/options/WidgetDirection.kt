/*
 * Text direction of the widget: right-to-left or left-to-right.
 */
package app.options

enum class WidgetDirection {
    RTL, LTR
}
