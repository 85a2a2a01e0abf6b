package ai.belvitec.core

/**
 * bufferSize must be above zero. With zero, enqueue throws ArithmeticException on the modulo.
 */
class FixedSizeRingBuffer<T>(private val bufferSize: Int) {

    private var buffer: Array<Any?> = arrayOfNulls(bufferSize)

    private var writeIndex = 0

    /** Append an entry to the end of the ring-buffer. The oldest value is discarded on overflow */
    fun enqueue(element: T) {
        buffer[writeIndex % buffer.size] = element
        writeIndex = (writeIndex + 1) % buffer.size
    }

    /** Removes all items from the buffer */
    fun reset() {
        buffer = arrayOfNulls(bufferSize)
        writeIndex = 0
    }


    /** Returns the stored entries from oldest to newest, skipping empty slots */
    fun read(): List<T> {
        // writeIndex points at the oldest slot once the buffer has wrapped. With size 3 after
        // enqueuing a, b, c, d, the buffer is [d, b, c] and writeIndex is 1, so read gives b, c,
        // d.
        val before = buffer.slice(writeIndex until bufferSize)
        val after = buffer.slice(0 until writeIndex)
        // Empty slots are dropped, and so are enqueued nulls.
        return (before+after).filterNotNull() as List<T>
    }
}
