/*
 * Holds optional story width, height and corner radius values for a widget.
 */
package app.config

data class CalbedexMeWidgetProperties(val storyWidth: Int?,
    val storyHeight: Int?,
    val storyRadius: Int?
)
