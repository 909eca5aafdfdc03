/*
 * Turns org.json objects into widget, template and ad models through function-valued properties on
 * the ConfigParser companion. widgetParser reads one widget object key by key. It passes the
 * "configuration" object through MeasurementCallback and casts the result to AppConfiguration, and
 * it sends "adsConfig" to adParser so the ad settings are nested inside the Widget. configParser
 * builds a WidgetBaseTemplate on its own. Each parser returns null for a null input and keeps no
 * state, so they can be called in any order.
 */
package ads.config

import app.measurement.MeasurementCallback
import app.util.JsonReaders
import org.json.JSONObject
import app.ads.AdProvider
import java.util.Date
import widget.AdConfig
import widget.AdSettings
import widget.AdUnitConfig
import widget.AppConfiguration
import widget.Widget
import widget.WidgetBaseTemplate

/**
 * Holds no instance state; all behaviour lives in the companion's lambdas.
 */
class ConfigParser {
    companion object {
        /**
         * Renders a map entry as key=value, so the entry ("a", "b") becomes "a=b".
         */
        val entryFormatter = { entry: Map.Entry<String, String> ->
            "${entry.key}=${entry.value}"
        }

        /**
         * Type: null, carousel or grid. Format: gallery or shorts.
         */
        val widgetParser: (JSONObject?) -> widget.Widget? = { dict: JSONObject? ->
            dict?.let { widgetDict ->
                val created = MeasurementCallback(widgetDict, 5)
                    .invoke(JsonReaders.optObject("configuration", widgetDict)) as AppConfiguration?

                val adsConfig = adParser(JsonReaders.optObject("adsConfig", widgetDict))

                // The numeric code chosen here also decides whether grid_columns_count is read
                // further down.
                val widgetType = run {
                    val value = JsonReaders.optString(widgetDict, "type", "")
                    // Only an exact "carousel" selects carousel (1); every other non-null value,
                    // including an empty one, becomes grid (2). Null is 0.
                    when (value) {
                        null -> 0
                        "carousel" -> 1
                        else -> 2
                    }
                }

                val widgetFormat = run {
                    val value = JsonReaders.optString(widgetDict, "experience_type", "")
                    // The match is case-sensitive, so only "SHORTS" gives shorts; anything else,
                    // including an absent value, gives gallery (1).
                    if (value == "SHORTS") 2 else 1
                }

                // Starts at 1 and stays 1 unless the key is present and the type is grid (2). A
                // carousel (1) with grid_columns_count 3 still gets 1 column.
                var gridColumns = 1;
                if (widgetDict.has("grid_columns_count")) {
                    gridColumns = if (widgetType == 2) {
                        JsonReaders.optInt("grid_columns_count", widgetDict, 1)
                    } else {
                        1;
                    }
                }

                // Stays null when optObject gives no object. Otherwise it is a map, which can be
                // empty when every value is an empty string.
                val altCdnUrls: Map<String, String>? = run {
                    val cdnUrlInput = JsonReaders.optObject("altCdnUrls", widgetDict)
                    cdnUrlInput?.let { cdnUrlDict ->
                        val dict = mutableMapOf<String, String>()

                        val keys = cdnUrlDict.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // optString with an empty fallback turns a missing value into "", so
                            // the isNotEmpty check below drops it instead of storing it.
                            val cdnUrl = cdnUrlDict.optString(key, "")
                            if (cdnUrl.isNotEmpty()) {
                                dict[key] = cdnUrl
                            }
                        }
                        dict
                    }
                }

                // The raw long is used as the id as is; any default for a missing key comes from
                // JsonReaders.
                val id = JsonReaders.optLong("id", widgetDict)
                // The !! throws NullPointerException when optString yields null, which aborts the
                // whole widget parse instead of returning null.
                val name = JsonReaders.optString(widgetDict, "name", "")!!
                val accountId = JsonReaders.optString(widgetDict, "account_id", "")!!
                val published = JsonReaders.optBoolean(widgetDict, "published", false)
                val autoplay = JsonReaders.optBoolean(widgetDict, "autoplay", false)
                val autoplayDelay = JsonReaders.optInt("autoplay_delay", widgetDict, 0)
                val arrowStyle = JsonReaders.optString(widgetDict, "arrow_style", "")
                val showTitle = JsonReaders.optBoolean(widgetDict, "show_title", false)
                val widgetTitle = JsonReaders.optString(widgetDict, "widget_title", "")
                val planName = JsonReaders.optString(widgetDict, "plan_name", "")
                val defaultDirection = JsonReaders.optString(widgetDict, "default_direction", "")
                val openLinksInModal = JsonReaders.optBoolean(widgetDict, "open_links_in_modal", false)
                val openLinksInModalDesktop = JsonReaders.optBoolean(widgetDict, "open_links_in_modal_desktop", false)
                val backgroundColor = JsonReaders.optString(widgetDict, "background_color", "")
                val skipBookend = JsonReaders.optBoolean(widgetDict, "skip_bookend", false)

                // java.util.Date treats the long as milliseconds since the epoch, so 0 becomes
                // 1970-01-01T00:00:00Z.
                val updatedAt = Date(JsonReaders.optLong("updated_at", widgetDict))

                val effect = JsonReaders.optString(widgetDict, "item_effect", "")

                val additionalPropsJson = widgetDict.optJSONArray("additional_props")
                // Convert the JSONArray to a List<String> using a while loop
                val additionalProps = mutableListOf<String>()
                if (additionalPropsJson != null) {
                    var index = 0
                    val length = additionalPropsJson.length()
                    while (index < length) {
                        // getJSONObject throws JSONException when an element is not an object, so
                        // one bad entry makes the whole widget parse fail.
                        val jsonObject = additionalPropsJson.getJSONObject(index)
                        // Each object is stored as its serialized JSON text, not as a structured
                        // value.
                        additionalProps.add(jsonObject.toString())
                        index++
                    }
                }

                // The has() guard keeps getString from throwing on a missing key, which then gives
                // "".
                val textPositionHorizontal = if (widgetDict.has("text_position")) {
                    widgetDict.getString("text_position")
                } else {
                    ""
                }

                // additionalProps is wrapped in a new ArrayList, so the Widget does not share the
                // list built above.
                widget.Widget(
                    id = id,
                    name = name,
                    accountId = accountId,
                    published = published,
                    type = widgetType,
                    experienceType = widgetFormat,
                    autoplay = autoplay,
                    autoplayDelay = autoplayDelay,
                    arrowStyle = arrowStyle,
                    configuration = created,
                    showTitle = showTitle,
                    widgetTitle = widgetTitle,
                    planName = planName,
                    openLinksInModal = openLinksInModal,
                    openLinksInModalDesktop = openLinksInModalDesktop,
                    backgroundColor = backgroundColor,
                    defaultDirection = defaultDirection,
                    skipBookend = skipBookend,
                    updatedAt = updatedAt,
                    itemEffect = effect,
                    textPosition = textPositionHorizontal,
                    additionalProps = ArrayList(additionalProps),
                    altCdnUrls = altCdnUrls,
                    gridColumnsCount = gridColumns,
                    adsConfig = adsConfig
                )
            }
        }

        /**
         * Reads three strings and one boolean, each guarded by has(), so missing keys give "" or
         * false instead of an exception.
         */
        val configParser: (JSONObject?) -> widget.WidgetBaseTemplate? = { dict: JSONObject? ->
            dict?.let { configDict ->
                val mode = if (configDict.has("mode")) configDict.getString("mode") else ""
                val baseWidgetJsUrl = if (configDict.has("baseWidgetJsUrl")) configDict.getString("baseWidgetJsUrl") else ""
                val baseTemplateLastHash = if (configDict.has("baseTemplateLastHash")) configDict.getString("baseTemplateLastHash") else ""
                // org.json getBoolean throws JSONException when the value is neither a boolean nor
                // a "true"/"false" string.
                val hasNext = if (configDict.has("hasNext")) configDict.getBoolean("hasNext") else false
                widget.WidgetBaseTemplate(
                    mode = mode ?: "",
                    baseWidgetJsUrl = baseWidgetJsUrl ?: "",
                    baseTemplateLastHash = baseTemplateLastHash ?: "",
                    hasNext = hasNext
                )
            }
        }

        /**
         * Ads Parser
         */
        val adParser: (JSONObject?) -> widget.AdConfig? = { dict: JSONObject? ->
            dict?.let { jsonObj ->
                val providerRaw = JsonReaders.optString(jsonObj, "provider", "")
                // Matching is exact and case-sensitive. "ADSENSE" maps to ADSENSE, "adsense" falls
                // to CUSTOM, and a null read becomes STORIFYME through the elvis operator.
                val provider = when (providerRaw) {
                    null -> null
                    "STORIFYME" -> AdProvider.STORIFYME
                    "ADMANAGER" -> AdProvider.ADMANAGER
                    "ADSENSE" -> AdProvider.ADSENSE
                    else -> AdProvider.CUSTOM
                } ?: AdProvider.STORIFYME

                // An AdUnitConfig exists only when a "config" object is present; otherwise
                // adUnitPath ends up "".
                val configDict = JsonReaders.optObject("config", jsonObj)
                val config = configDict?.let {
                    val path = if (configDict.has("adUnitPath")) configDict.getString("adUnitPath") else ""
                    AdUnitConfig(path = path ?: "")
                }

                // Inside a present "settings" object, missing keys take the defaults passed here:
                // "" for strings, false for allowAdSkip and 0 for the two ints.
                val settingsDict = JsonReaders.optObject("settings", jsonObj)
                val settings = settingsDict?.let {
                    val label = JsonReaders.optString(settingsDict, "adLabel", "") ?: ""
                    val labelBackground = JsonReaders.optString(settingsDict, "adLabelBackground", "") ?: ""
                    val labelColor = JsonReaders.optString(settingsDict, "adLabelColor", "") ?: ""
                    val allowAdSkip = JsonReaders.optBoolean(settingsDict, "allowAdSkip", false)
                    val minAutoAdvance = JsonReaders.optInt("minAutoAdvance", settingsDict, 0)
                    val adLabelFontSize = JsonReaders.optInt("adLabelFontSize", settingsDict, 0)
                    AdSettings(
                        adLabelFontSize = adLabelFontSize,
                        minAutoAdvance = minAutoAdvance,
                        label = label,
                        labelBackground = labelBackground,
                        labelColor = labelColor,
                        allowAdSkip = allowAdSkip
                    )
                }

                // Defaults depend on whether "settings" exists at all. Without it, allowAdSkip is
                // true, minAutoAdvance is 10 and adLabelFontSize is 12. With it but with the keys
                // missing, the same fields are false, 0 and 0.
                val adConfig = AdConfig(
                    provider = provider,
                    startAdsAt = JsonReaders.optInt("startAdsAt", jsonObj, 0),
                    frequency = JsonReaders.optInt("frequency", jsonObj, 0),
                    maxCount = JsonReaders.optInt("maxCount", jsonObj, 0),
                    enabled = JsonReaders.optBoolean(jsonObj, "enabled", false),
                    label = settings?.label ?: "",
                    labelBackground = settings?.labelBackground ?: "",
                    labelColor = settings?.labelColor ?: "",
                    allowAdSkip = settings?.allowAdSkip ?: true,
                    minAutoAdvance = settings?.minAutoAdvance ?: 10,
                    adLabelFontSize = settings?.adLabelFontSize ?: 12,
                    adUnitPath = config?.path ?: ""
                )

                // Top-level numbers such as startAdsAt, frequency and maxCount default to 0 and
                // enabled to false, independent of settings.
                adConfig
            }
        }

    }
}
