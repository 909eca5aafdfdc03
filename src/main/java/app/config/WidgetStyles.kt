/*
 * Empty marker classes; each carries no fields or behaviour.
 */
package app.config

// Style groups of the StoriesView setters setStoryFeaturedStyle / setStoryTextStyle / setWidgetTitleStyle.
class StoryFeaturedStyle

class StoryTextStyle

class WidgetTitleStyle
