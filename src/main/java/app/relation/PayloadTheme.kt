package app.relation

import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.FontEntity
import app.model.WidgetEntity

/**
 * A cached widget row with its configuration, ad settings and fonts (WidgetConfigDao_Impl.loadTheme).
 */
data class PayloadTheme(
    val widget: WidgetEntity?,
    val configuration: ConfigurationEntity?,
    val ads: AdsConfigEntity?,
    val fonts: ArrayList<FontEntity>,
)
