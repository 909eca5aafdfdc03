/*
 * A process-wide mutable list; StoryCacheHelper replaces its items in place.
 */
package app.slider

import app.story.StoryItem2

/**
 * The stories handed from the widget to the viewer.
 */
object StoryCache {
    var stories: ArrayList<StoryItem2> = ArrayList()
}
