/*
 * Converts widget and experience type codes to names and back through two shared arrays.
 */
package app.util

/**
 * Names of the widget type (1 CAROUSEL, 2 GRID) and experience type (1 STORY, 2 SHORTS) codes;
 * 0 or an unknown code gives "null". The *Code functions turn a name back into its code.
 */
object UrlBuilder {
    private val typeNames = arrayOf("null", "CAROUSEL", "GRID")
    private val experienceTypeNames = arrayOf("null", "STORY", "SHORTS")

    /**
     * getOrElse also covers negative codes, which give "null".
     */
    fun typeName(type: Int) = typeNames.getOrElse(type) { "null" }

    fun experienceTypeName(experienceType: Int) = experienceTypeNames.getOrElse(experienceType) { "null" }

    /**
     * indexOf gives -1 for an unknown or null name, raised to 0; e.g. "GRID" gives 2.
     */
    fun typeCode(name: String?) = typeNames.indexOf(name).coerceAtLeast(0)

    fun experienceTypeCode(name: String?) = experienceTypeNames.indexOf(name).coerceAtLeast(0)
}
