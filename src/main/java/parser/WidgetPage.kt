/*
 * Turns a page response into a WidgetPage by handing each part to its parser.
 */
package parser

import ads.config.ConfigParser
import org.json.JSONObject
import parsing.ResultHolder
import widget.Story
import widget.Widget
import widget.WidgetBaseTemplate

/**
 * One page of a widget's stories as the backend sends it.
 */
class WidgetPage(val widget: Widget?, val stories: List<Story>?, val meta: WidgetBaseTemplate?)

/**
 * Splits a page response {"widget", "stories", "meta"} through ConfigParser and ResultHolder.
 */
fun parseWidgetPage(json: JSONObject): WidgetPage {
    /**
     * A missing "stories" array gives null, not an empty list.
     */
    val stories = json.optJSONArray("stories")
    return WidgetPage(
        ConfigParser.widgetParser(json.optJSONObject("widget")),
        stories?.let { array -> List(array.length()) { ResultHolder.storyFromJson(array.getJSONObject(it)) } },
        ConfigParser.configParser(json.optJSONObject("meta"))
    )
}
