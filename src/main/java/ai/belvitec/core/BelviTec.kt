/*
 * Connects a camera stream to the pose pipeline and to the host's overlay view. The host calls
 * setOverlayView, start and onCameraStarted in turn; camera frames then arrive through
 * onFrameAvailable and go to BelviTecMP. BelviTecMP reports back through mediaPipeFrameDidUpdate
 * and mediaPipeDidOutput. Output draws the features on the overlay, and both methods hand a status
 * to the onFrame callback. A shared list of success timestamps sets both the frame rate and when
 * no person is reported, and a background key check started in start can switch all later output
 * to a watermark.
 */
package ai.belvitec.core

import ai.belvitec.core.mp.BelviTecMP

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import android.util.Size
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.widget.FrameLayout

import com.google.mediapipe.formats.proto.LandmarkProto

import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class BelviTec(
    private val context: Context,
    private val sdkKey: String
) : SurfaceTexture.OnFrameAvailableListener {

    private var belviTecMP: BelviTecMP = BelviTecMP(context, this)
    private var features: Array<Feature> = arrayOf()
    private var cameraFrameSize: Size? = null
    private var cameraAspectY: Float? = null
    private val overlayGenerator = OverlayGenerator(context)
    private var outputOverlay: SurfaceView? = null
    private var isFrontCamera: Boolean = false
    private var sdkInvalid: Boolean = false

    companion object {
        /**
         * Copies the camera view's pixels into a bitmap of that view's size and, when an overlay
         * view is given and visible, copies it too and draws it on top. The copies and the
         * callback run on a new HandlerThread, which is quit on every path; only a zero-sized view
         * gets null at once on the caller's thread. A failed camera copy gives null, while a
         * failed overlay copy still gives the camera image alone.
         */
        @JvmStatic
        fun captureFrame(
            camera: SurfaceView,
            overlay: SurfaceView? = null,
            callback: (Bitmap?) -> Unit
        ) {
            val cw = camera.width
            val ch = camera.height
            if (cw == 0 || ch == 0) { callback(null); return }
            val thread = HandlerThread("BelviTecCapture").also { it.start() }
            val handler = Handler(thread.looper)
            val cameraBmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
            PixelCopy.request(camera, cameraBmp, { camResult ->
                if (camResult != PixelCopy.SUCCESS) { cameraBmp.recycle(); thread.quitSafely(); callback(null); return@request }
                if (overlay != null && overlay.visibility == android.view.View.VISIBLE) {
                    val overlayBmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
                    PixelCopy.request(overlay, overlayBmp, { ovlResult ->
                        val composite = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(composite)
                        canvas.drawBitmap(cameraBmp, 0f, 0f, null)
                        cameraBmp.recycle()
                        if (ovlResult == PixelCopy.SUCCESS) canvas.drawBitmap(overlayBmp, 0f, 0f, null)
                        overlayBmp.recycle()
                        thread.quitSafely()
                        callback(composite)
                    }, handler)
                } else {
                    thread.quitSafely()
                    callback(cameraBmp)
                }
            }, handler)
        }
    }

    /**
     * This callback is set by start and kept across stop and resume. While it is null, output
     * reaches no one.
     */
    private var onFrame: ((status: Status, outputOverlay: SurfaceView?, streamableWorkouts: Map<Feature, FeatureResult?>, poseQuality: Map<Feature, PoseFeedback?>, landmarks: Landmarks) -> Unit)? =
        null

    fun start(
        features: Array<Feature>,
        onStart: (() -> Unit)? = null, // called when BelviTec is ready to start receiving frames
        onFrame: (
            status: Status,
            outputOverlay: SurfaceView?,
            streamableWorkouts: Map<Feature, FeatureResult?>,
            poseQuality: Map<Feature, PoseFeedback?>,
            landmarks: Landmarks
        ) -> Unit
    ) {
        this.features = features
        this.onFrame = onFrame
        // Only belviTecMP.start is timed, for the printed line. onStart runs after it, before the
        // key check below is launched.
        val timeStart = System.currentTimeMillis()
        belviTecMP.start()
        val timeEnd = System.currentTimeMillis()
        println("BelviTec ${belviTecVersion()} started in ${timeEnd - timeStart}ms")

        onStart?.let { it() }

        // The key check runs off the caller's thread, so frames that arrive before its answer are
        // handled as valid. Only a reply whose valid field is false sets sdkInvalid. A missing
        // permission, a network error, or a reply without that field (getBoolean throws) leaves it
        // false.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val url = URL("https://api.vendor.example/sdk/v1/validate-key")
                val deviceId = Settings.Secure.getString(context.contentResolver, "android_id")
                val jsonInputString =
                    """{"appId":"${context.packageName}",
                    |"key":"${sdkKey}",
                    |"platform":"ANDROID",
                    |"version":"${belviTecVersion()}",
                    |"deviceId":"$deviceId"}""".trimMargin()
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; utf-8")
                connection.setRequestProperty("Accept", "application/json")

                connection.outputStream.use { os ->
                    val input = jsonInputString.toByteArray()
                    os.write(input, 0, input.size)
                }
                val responseMessage =
                    connection.inputStream.bufferedReader().use { it.readText() }

                val responseJson = JSONObject(responseMessage)
                this@BelviTec.sdkInvalid = !responseJson.getBoolean("valid")
            } catch (e: SecurityException) {
                println("Warning: no internet permission, cannot verify belvitec sdk key ${e.message}")
                this@BelviTec.sdkInvalid = false
            } catch (e: Exception) {
                println("Warning: connection error, cannot verify belvitec sdk key ${e.message}")
                this@BelviTec.sdkInvalid =
                    false
            }
        }
    }

    /**
     * Restarts the pipeline with the features and callback already set. stop cleared the overlay
     * view, so until setOverlayView is called again nothing is drawn, and the readings and
     * feedback maps reach onFrame empty.
     */
    fun resume() {
        belviTecMP.start()
    }

    /**
     * The new array is read from the next output on; the callback stays the same.
     */
    fun update(features: Array<Feature>) {
        this.features = features
    }

    fun belviTecVersion(): String {
        return "0.18"
    }

    fun setOverlayView(outputOverlay: SurfaceView?) {
        this.outputOverlay = outputOverlay
    }

    /**
     * Frame size and aspect are force-unwrapped for every Landmarks built in the output methods,
     * so this must run before frames. For a 480 x 640 frame, cameraAspectY is 640 / 480 = 1.333,
     * and with upscale 1.5 the overlay is laid out at 720 x 960, centred.
     */
    fun onCameraStarted(isFrontCamera: Boolean, cameraFrameSize: Size, upscale: Float) {
        belviTecMP.onCameraStarted(isFrontCamera, cameraFrameSize)

        this.isFrontCamera = isFrontCamera
        this.cameraFrameSize = cameraFrameSize
        cameraAspectY = cameraFrameSize.height.toFloat() / cameraFrameSize.width.toFloat()
        val overlayView = outputOverlay
        if (overlayView != null) {
            overlayView.layoutParams = FrameLayout.LayoutParams(
                (cameraFrameSize.width * upscale).toInt(),
                (cameraFrameSize.height * upscale).toInt(),
                Gravity.CENTER
            )
            overlayView.holder.setFormat(PixelFormat.TRANSLUCENT)
        } else {
            println("Warning: outputOverlay is null")
        }
    }

    /**
     * Holds the timestamps of successful outputs only. mediaPipeFrameDidUpdate reads the newest,
     * and mediaPipeDidOutput adds and trims, each under the list's lock.
     */
    private val timestampsForFPS = Collections.synchronizedList(mutableListOf<Long>())

    internal fun mediaPipeFrameDidUpdate(
        timestamp: Long
    ) {
        if (sdkInvalid) return

        // A person counts as lost when no output has succeeded yet, or when the newest success is
        // more than 500,000 units older than this frame. With the converter's microsecond stamps
        // 33,333 apart, it takes 16 frames past the last success (533,328) before this holds. It
        // then holds on every frame until output succeeds again.
        val userNotFound = synchronized(timestampsForFPS) {
            val lastTimestamp = timestampsForFPS.lastOrNull()
            lastTimestamp == null || (timestamp - lastTimestamp) > 500_000
        }
        if (userNotFound) {
            outputOverlay?.let { overlay ->
                if (overlay.holder.surface.isValid) {
                    val canvas = overlay.holder.lockCanvas()
                    if (canvas != null) {
                        // CLEAR mode makes the old pose drawing fully transparent rather than
                        // painting over it.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        overlay.holder.unlockCanvasAndPost(canvas)
                    }
                }
            }
            onFrame?.invoke(
                Status.NoPersonFound,
                outputOverlay,
                emptyMap(),
                emptyMap(),
                Landmarks(cameraAspectY!!, cameraFrameSize!!, emptyList(), emptyList(), emptyList(), emptyList())
            )
        }
    }

    internal fun mediaPipeDidOutput(
        poseLandmarks: List<LandmarkProto.Landmark>,
        faceLandmarks: List<LandmarkProto.Landmark>?,
        leftHandLandmarks: List<LandmarkProto.Landmark>?,
        rightHandLandmarks: List<LandmarkProto.Landmark>?,
        timestamp: Long
    ) {

        // An invalid key skips all feature work and adds no timestamp. mediaPipeFrameDidUpdate
        // returns early too, so SdkValidationError is the only status delivered while the key is
        // invalid.
        if (sdkInvalid) {
            // show error overlay and return
            print("Error BelviTec SDK key not valid, showing watermark")

            outputOverlay?.let { overlay ->
                if (overlay.holder.surface.isValid) {
                    val canvas = overlay.holder.lockCanvas()
                    if (canvas != null) {
                        overlayGenerator.drawWatermark(canvas, overlay)
                        overlay.holder.unlockCanvasAndPost(canvas)
                    }
                }
            }
            onFrame?.invoke(
                Status.SdkValidationError, outputOverlay, emptyMap(), emptyMap(),
                Landmarks(cameraAspectY!!, cameraFrameSize!!, emptyList(), emptyList(), emptyList(), emptyList())
            )
            return
        }

        // The classifier is created on the first valid output and kept in Checks, so later frames
        // reuse it.
        if (Checks.bodyPoseClassifier == null) {
            Checks.bodyPoseClassifier = BodyPoseClassifier(context)
        }

        // These maps start empty and are filled only by drawOverlay. With no overlay view or an
        // invalid surface, onFrame receives them empty even when a pose was found.
        val outputReadings = mutableMapOf<Feature, FeatureResult>()
        val feedback = mutableMapOf<Feature, PoseFeedback>()
        val landmarks = Landmarks(
            cameraAspectY!!,
            cameraFrameSize!!,
            poseLandmarks,
            faceLandmarks,
            leftHandLandmarks,
            rightHandLandmarks
        )

        outputOverlay?.let { overlay ->
            if (overlay.holder.surface.isValid) {
                // This is the view's current laid-out size, which can differ from the camera frame
                // size by the upscale factor.
                val outputOverlaySize = Size(overlay.width, overlay.height)

                val canvas = overlay.holder.lockCanvas()
                if (canvas != null) {
                    overlayGenerator.drawOverlay(
                        canvas,
                        isFrontCamera,
                        outputOverlaySize,
                        features,
                        landmarks,
                        outputReadings,
                        feedback
                    )
                    overlay.holder.unlockCanvasAndPost(canvas)
                }
            }
        }
        // FPS logic
        val fps = synchronized(timestampsForFPS) {
            // The count includes stamps within 1,000,000 units of this one, endpoints included.
            // With stamps 33,333 apart, k * 33,333 <= 1,000,000 holds for k = 0 to 30, so a steady
            // stream reports 31.
            timestampsForFPS.add(timestamp)
            timestampsForFPS.removeAll { timestamp - it > 1_000_000 }
            timestampsForFPS.size
        }

        onFrame?.invoke(
            Status.Success(fps),
            outputOverlay,
            outputReadings,
            feedback,
            landmarks
        )
    }

    fun stop() {
        // The view is cleared first, so outputs handled after this line find no view to draw on.
        outputOverlay = null
        belviTecMP.stop()
    }

    // forwards camera frame availability to the MediaPipe pipeline
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        belviTecMP.onFrameAvailable(surfaceTexture)
    }

}
