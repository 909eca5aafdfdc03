package app.config

// Widget type codes of the server configuration: 1 = carousel, 2 = grid.
enum class StoriesWidgetType { CAROUSEL, GRID }
