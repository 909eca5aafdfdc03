/*
 * Holds one widget's ad settings, keyed by widgetId: an optional provider, placement counts, an
 * on/off switch and optional label styling strings.
 */
package app.model

import app.ads.AdProvider

data class AdsConfigEntity(
    val widgetId: Long,
    val provider: AdProvider?,
    val startAdsAt: Int,
    val frequency: Int,
    val maxCount: Int,
    val enabled: Boolean,
    val adLabel: String?,
    val adLabelBackground: String?,
    val adLabelColor: String?,
    val allowAdSkip: Boolean,
    val minAutoAdvance: Int,
    val adLabelFontSize: Int,
    val adUnitPath: String?
)
