package app.viewer

import app.slider.SliderFragment

/**
 * The open story viewer, as the manager holds it to reach its pages.
 */
class StoryViewerListener(val target: SliderFragment)
