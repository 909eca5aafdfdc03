package app.model

data class WidgetBaseTemplateEntity(
  val mode: String,
  val baseWidgetJsUrl: String,
  val baseTemplateLastHash: String,
  val hasNext: Boolean
) {
  /**
   * Declared in the body, so generated equals, copy and component functions ignore it, and every
   * instance holds 1.
   */
  val id = 1L

  // The fixed id still takes part in the hash, ahead of the other fields
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + mode.hashCode()
    result = 31 * result + baseWidgetJsUrl.hashCode()
    result = 31 * result + baseTemplateLastHash.hashCode()
    // Hashes as 1 or 0 instead of Boolean.hashCode (1231 or 1237).
    result = 31 * result + if (hasNext) 1 else 0
    return result
  }

  override fun toString() = "WidgetBaseTemplateEntity(id=$id, mode=$mode, baseWidgetJsUrl=$baseWidgetJsUrl, baseTemplateLastHash=$baseTemplateLastHash, hasNext=$hasNext)"
}
