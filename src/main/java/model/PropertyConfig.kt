package model

/**
 * One node of an inline campaign's layout tree: the layout itself (type "2341ifb0"/"1af576a4") or an element
 * ("Image", "Button", "Card", "Text") with its style properties and child elements. extras are the campaign's
 * custom key-values, kept on the layout node.
 */
class PropertyConfig(
    val id: String,
    val type: String?,
    val properties: Map<String, Any?>,
    val children: List<PropertyConfig>,
    val extras: Map<String, Any?>? = null
)
