package ai.belvitec.core.mp

import android.graphics.SurfaceTexture
import android.os.HandlerThread
import android.os.Handler
import android.util.Size
import com.google.mediapipe.components.TextureFrameConsumer
import com.google.mediapipe.framework.TextureFrame
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Turns the camera's SurfaceTexture frames into frames for the graph. Each frame is latched on
 * [thread], rendered at its destinationSize (flipped as set) and handed to every consumer, stamped
 * with the camera's timestamp in microseconds. Frames are dropped until a destinationSize is set,
 * and none are delivered after [close]. The stand-in engine shares no GL context and reads no
 * pixels, so the context and buffer counts are not used.
 */
class ExternalTextureConverter(parentEglContext: Any?, numBuffers: Int, numConsumers: Int) {

    private val consumers = CopyOnWriteArrayList<TextureFrameConsumer>()
    val thread = RenderThread().apply { start() }

    fun addConsumer(consumer: TextureFrameConsumer?) {
        consumer?.let { consumers.add(it) }
    }

    fun close() = thread.close()

    inner class RenderThread : HandlerThread("ExternalTextureConverter") {
        @Volatile
        var destinationSize: Size? = null
        @Volatile
        private var flipY = false
        @Volatile
        private var closed = false
        private val handler by lazy { Handler(looper) }

        fun setFlipY(flip: Boolean) {
            flipY = flip
        }

        fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
            if (surfaceTexture != null && !closed) handler.post { render(surfaceTexture) }
        }

        private fun render(surfaceTexture: SurfaceTexture) {
            if (closed) return
            surfaceTexture.updateTexImage()
            val size = destinationSize ?: return
            val frame = RenderedFrame(size.width, size.height, surfaceTexture.timestamp / 1000, flipY)
            consumers.forEach { it.onNewFrame(frame) }
        }

        /** Waits for a frame in hand to finish, unless called from this thread. */
        fun close() {
            closed = true
            quit()
            if (currentThread() !== this) join()
        }
    }

    /** No pixels are kept: the graph's stand-in engine does not read them. */
    private data class RenderedFrame(
        override val width: Int,
        override val height: Int,
        override val timestamp: Long,
        val flippedY: Boolean
    ) : TextureFrame
}
