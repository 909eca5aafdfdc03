/*
 * Describes a story within a widget, linked by widgetId: tags, poster variants, content links,
 * publish state and optional ad type and position. Only id, widgetId, internalTags, tags and
 * contentType are non-null.
 */
package app.model

import java.util.Date

import app.ads.AdType

data class StoryEntity(
  val id: Long,
  val widgetId: Long,
  val internalTags: String,
  val tags: List<String>,
  val contentType: String,
  val handle: String?,
  val name: String?,
  val url: String?,
  val live: Boolean?,
  val originalPoster: String?,
  val resizedPoster: String?,
  val thumbnail: String?,
  val posterPortrait: String?,
  val posterLandscape: String?,
  val posterSquare: String?,
  val content: String?,
  val deeplink: String?,
  val published: Boolean?,
  val publishedAt: Date?,
  val updatedAt: Date?,
  val storyType: AdType?,
  val position: Int?
)
