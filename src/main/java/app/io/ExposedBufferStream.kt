package app.io

import java.io.ByteArrayOutputStream

/**
 * A [ByteArrayOutputStream] that gives direct access to its internal buffer instead of a copy.
 * The buffer may be longer than the number of bytes written.
 */
internal class ExposedBufferStream : ByteArrayOutputStream {
    constructor() : super()
    constructor(size: Int) : super(size)

    /**
     * The internal buffer, returned as is.
     */
    val bufferChecked
        get() = buf

    /**
     * The internal buffer, returned as is.
     */
    val buffer: ByteArray
        get() {
            // Only the first size() bytes are valid, and a write beyond capacity swaps in a new
            // array, leaving held references stale.
            return buf
        }
}
