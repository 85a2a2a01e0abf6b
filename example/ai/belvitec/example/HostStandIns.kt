package ai.belvitec.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The camera's stand-in: a SurfaceTexture that produces a frame at each [frame] call, 30 to the
 * second of camera time, and tells its listener. updateTexImage latches the oldest frame not yet
 * latched, whose timestamp is then the texture's, in nanoseconds.
 */
class CameraStandIn(private val listener: SurfaceTexture.OnFrameAvailableListener) : SurfaceTexture(0) {
    private val produced = ConcurrentLinkedQueue<Long>()
    private var nextTimestamp = FRAME_NANOS
    @Volatile
    private var latched = 0L

    fun frame() {
        produced.add(nextTimestamp)
        nextTimestamp += FRAME_NANOS
        listener.onFrameAvailable(this)
    }

    override fun updateTexImage() {
        produced.poll()?.let { latched = it }
    }

    override fun getTimestamp(): Long = latched

    companion object {
        const val FRAME_NANOS = 33_333_333L
    }
}

/**
 * The device display's stand-in: a SurfaceView laid out at the given size, whose holder draws into
 * [bitmap] through a valid Surface. Drawing the view shows that bitmap, as a display would.
 */
class DisplayStandIn(context: Context, width: Int, height: Int) : SurfaceView(context) {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val displaySurface = object : Surface() {
        override fun isValid() = true
    }

    private val displayHolder = object : SurfaceHolder {
        override fun getSurface() = displaySurface
        override fun lockCanvas() = Canvas(bitmap)
        override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
        override fun isCreating() = false
        override fun setFormat(format: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        @Deprecated("Deprecated in Java")
        override fun setType(type: Int) {}
        override fun addCallback(callback: SurfaceHolder.Callback?) {}
        override fun removeCallback(callback: SurfaceHolder.Callback?) {}
    }

    init {
        layout(0, 0, width, height)
    }

    override fun getHolder(): SurfaceHolder = displayHolder

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, 0f, 0f, null)
    }
}
