package app.options

// How the carousel's swipe buttons are offered: only with TalkBack, or always as centred controls.
enum class ScrollNavigationOptions { NONE, VERTICAL_CENTERED_CONTROLS }
