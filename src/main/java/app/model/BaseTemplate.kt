/*
 * Immutable pairing of a numeric id with an HTML string.
 */
package app.model

data class BaseTemplate(
    val id: Long,
    val html: String,

)
