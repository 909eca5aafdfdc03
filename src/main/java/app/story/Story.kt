/*
 * Holds one story's identity, media URLs, tags and timing; deeplink is its only nullable field.
 */
package app.story

data class Story(
  val handle: String,
  val name: String,
  val thumbnail: String,
  val tags: List<String>,
  val originalPoster: String,
  val live: Boolean,
  val resizedPoster: String,
  val id: Int,
  val updatedAt: Long,
  val url: String,
  val deeplink: String?,
  val widgetId: Int,
)
