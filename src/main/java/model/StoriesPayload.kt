package model

import app.model.WidgetBaseTemplateEntity
import app.relation.PayloadTheme
import app.story.StoryItem2

/**
 * A widget's cached page: its theme (widget, configuration, ads, fonts), stories with their seen and
 * presentation dates, and the page meta.
 */
class StoriesPayload(val theme: PayloadTheme?, val stories: List<StoryItem2>, val template: WidgetBaseTemplateEntity?)
