/*
 * Holds one widget's font setting, keyed by widgetId; every text field may be null.
 */
package app.model

data class FontEntity(
  val configProperty: String?,
  val type: String?,
  val family: String?,
  val fontId: String?,
  val widgetId: Long,
) {
  override fun toString() = "Font(widgetId=$widgetId, configProperty=$configProperty, type=$type, family=$family, fontId=$fontId)"
}
