/*
 * A value holder: one result plus four nullable fields that default to null, with data-class
 * equality and copy.
 */
package app.coroutine.internal

import app.coroutine.internal.CancelHandler

data class CompletedContinuation(
    val result:Any?,
    val cancelHandler:CancelHandler? = null,
    val onCancellation:((cause:Throwable) -> Unit)? = null,
    val idempotentResume:Any? = null,
    val cancelCause:Throwable? = null,
)
