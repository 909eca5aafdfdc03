package calbedex.sdk

/** Receives the height of a stories widget (StoriesView.sizeListener). */
interface WidgetHeightListener
