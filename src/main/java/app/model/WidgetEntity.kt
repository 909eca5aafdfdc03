/*
 * Holds a widget's display and playback settings as a data class whose equality spans every
 * constructor field, including the altCdnUrls map. Its toString prints most values raw but renders
 * the integer type codes as names through UrlBuilder.
 */
package app.model

import java.util.Date

import app.util.UrlBuilder

/**
 * tags and contentType are var, so reassigning either changes equals and hashCode for an existing
 * instance.
 */
data class WidgetEntity(
  val id: Long,
  val accountId: String?,
  val arrowStyle: String?,
  val autoplay: Boolean,
  val autoplayDelay: Int,
  val backgroundColor: String?,
  val itemEffect: String?,
  val name: String,
  val openLinksInModal: Boolean,
  val openLinksInModalDesktop: Boolean,
  val planName: String?,
  val published: Boolean,
  val showTitle: Boolean,
  val skipBookend: Boolean,
  var tags: String,
  var contentType: String,
  val defaultDirection: String?,
  val type: Int,
  val experienceType: Int,
  val widgetTitle: String?,
  val updatedAt: Date?,
  val additionalProps: String?,
  val altCdnUrls: Map<String, @JvmSuppressWildcards Any>?,
  val gridColumnsCount: Int?,
) {
  override fun toString(): String {
    // type and experienceType are Ints here; the string shows the names UrlBuilder returns for
    // them instead of the numbers.
    return "WidgetEntity(" +
      "id=$id, accountId=$accountId, arrowStyle=$arrowStyle, autoplay=$autoplay, autoplayDelay=$autoplayDelay, " +
      "backgroundColor=$backgroundColor, itemEffect=$itemEffect, name=$name, " +
      "openLinksInModal=$openLinksInModal, openLinksInModalDesktop=$openLinksInModalDesktop, " +
      "planName=$planName, published=$published, showTitle=$showTitle, " +
      "skipBookend=$skipBookend, tags=$tags, contentType=$contentType, " +
      "defaultDirection=$defaultDirection, type=${UrlBuilder.typeName(type)}, " +
      "experienceType=${UrlBuilder.experienceTypeName(experienceType)}, " +
      "widgetTitle=$widgetTitle, updatedAt=$updatedAt, additionalProps=$additionalProps, altCdnUrls=$altCdnUrls, " +
      "gridColumnsCount=$gridColumnsCount" +
      ")"
  }
}
