package mapping

import app.model.WidgetEntity
import widget.Widget

/**
 * The cached row of a widget; tags and contentType are set by the caller.
 */
fun Widget.toWidgetEntity() = WidgetEntity(
    id, accountId, arrowStyle, autoplay, autoplayDelay, backgroundColor, itemEffect, name,
    openLinksInModal, openLinksInModalDesktop, planName, published, showTitle, skipBookend, "", "",
    defaultDirection, type, experienceType, widgetTitle, updatedAt, additionalProps.joinToString(","),
    altCdnUrls, gridColumnsCount
)
