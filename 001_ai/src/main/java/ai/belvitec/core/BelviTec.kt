package ai.belvitec.core

import ai.belvitec.core.mp.BelviTecMP

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.provider.Settings
import android.util.Size
import android.view.Gravity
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

import unnamed.OverlayGenerator

class BelviTec(private val context: Context, private val sdkKey: String): SurfaceTexture.OnFrameAvailableListener {

    private var belviTecMP = BelviTecMP(context, this)
    private var features: Array<out Feature> = arrayOf()
    private var cameraFrameSize: Size? = null
    private var cameraAspectY: Float? = null
    private val overlayGenerator = OverlayGenerator(context)
    private var outputOverlay: SurfaceView? = null
    private var isFrontCamera = false
    private var sdkInvalid = false

    private var onFrame: ((Status, SurfaceView?, Map<Feature, FeatureResult>, Map<Feature, PoseFeedback>, Landmarks?) -> Unit)? = null

    fun start(features: Array<out Feature>, onStart: (() -> Unit)? = null,
              onFrame: (Status, SurfaceView?, Map<Feature, FeatureResult>, Map<Feature, PoseFeedback>, Landmarks?) -> Unit)
    {
        this.features = features
        this.onFrame = onFrame
        val startTime = System.currentTimeMillis()
        belviTecMP.start()
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        println("BelviTec ${belviTecVersion()} started in ${duration}ms")

        onStart?.invoke()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Set up your API endpoint and parameters
                val url = URL("https://api.sdkvendor.example/sdk/v1/validate-key")
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

                val jsonInputString = """{"appId":"${context.packageName}",
                    |"key":"${sdkKey}",
                    |"platform":"ANDROID",
                    |"version":"${belviTecVersion()}",
                    |"deviceId":"${deviceId}"}""".trimMargin()

                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { os ->
                    val input = jsonInputString.toByteArray(Charsets.UTF_8)
                    os.write(input, 0, input.size)
                }

                // Parse response JSON
                val responseMessage = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val responseJson = JSONObject(responseMessage)
                sdkInvalid = !responseJson.getBoolean("valid")

            } catch (e: SecurityException) {
                println("Warning: no internet permission, cannot verify belvitec sdk key ${e.message}")
                sdkInvalid = false
            } catch (e: Exception) {
                println("Warning: connection error, cannot verify belvitec sdk key ${e.message}")
                sdkInvalid = false
            }
        }
    }

    fun resume() {
        belviTecMP.start()
    }

    fun update(features: Array<out Feature>) {
        this.features = features
    }

    fun belviTecVersion(): String {
        return "0.18"
    }

    fun setOverlayView(outputOverlay: SurfaceView?) {
        this.outputOverlay = outputOverlay
    }

    fun onCameraStarted(isFrontCamera: Boolean, cameraFrameSize: Size, upscale: Float) {
        belviTecMP.onCameraStarted(isFrontCamera, cameraFrameSize)
        this.isFrontCamera = isFrontCamera
        this.cameraFrameSize = cameraFrameSize
        cameraAspectY = cameraFrameSize.height.toFloat() / cameraFrameSize.width.toFloat()

        outputOverlay?.let {
            it.layoutParams = FrameLayout.LayoutParams(
                    (cameraFrameSize.width * upscale).toInt(), (cameraFrameSize.height * upscale).toInt(),
                    Gravity.CENTER
            )
            it.holder.setFormat(PixelFormat.TRANSPARENT)
        } ?: println("Warning: outputOverlay is null")
    }

    private val timestampsForFPS: MutableList<Long> = Collections.synchronizedList(mutableListOf<Long>())

    // Clears the overlay and reports no person when the last pose timestamp is missing or too old
    internal fun mediaPipeFrameDidUpdate(timestamp: Long) {
        if (sdkInvalid) return

        // Check the timestamps to see if there is a gap
        if (
                synchronized(timestampsForFPS) {
                    val previousTime = timestampsForFPS.lastOrNull()

                    previousTime == null || timestamp - previousTime > 500_000
                }
        ) {
            outputOverlay?.let { overlay ->
                if (overlay.holder.surface.isValid) {
                    val canvas: Canvas? = overlay.holder.lockCanvas()
                    canvas?.let {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                        overlay.holder.unlockCanvasAndPost(canvas)
                    }
                }
            }

            onFrame?.invoke(
                    Status.NoPersonFound,
                    outputOverlay,
                    mapOf(),
                    mapOf(),
                    Landmarks(
                            cameraAspectY!!,
                            cameraFrameSize!!,
                            listOf(),
                            listOf(),
                            listOf(),
                            listOf()
                    )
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
        if (sdkInvalid) {
            print("Error BelviTec SDK key not valid, showing watermark")
            outputOverlay?.let { overlay ->
                if (overlay.holder.surface.isValid) {
                    val canvas: Canvas? = overlay.holder.lockCanvas()
                    canvas?.let {
                        overlayGenerator.drawWatermark(canvas, overlay)

                        overlay.holder.unlockCanvasAndPost(canvas)
                    }
                }
            }

            onFrame?.invoke(
                    Status.SdkValidationError,
                    outputOverlay,
                    mapOf(),
                    mapOf(),
                    Landmarks(
                            cameraAspectY!!,
                            cameraFrameSize!!,
                            listOf(),
                            listOf(),
                            listOf(),
                            listOf()
                    )
            )

            return
        }
        if (Checks.bodyPoseClassifier == null) Checks.bodyPoseClassifier = BodyPoseClassifier(context)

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
                val surfaceViewSize = Size(overlay.width, overlay.height)
                val canvas: Canvas? = overlay.holder.lockCanvas()
                canvas?.let {
                    overlayGenerator.drawOverlay(canvas, isFrontCamera, surfaceViewSize, features, landmarks, outputReadings, feedback)

                    overlay.holder.unlockCanvasAndPost(canvas)
                }
            }
        }

        val fps = synchronized(timestampsForFPS) {
            timestampsForFPS.add(timestamp)
            timestampsForFPS.removeAll{ it <= timestamp - 1_000_000 }
            timestampsForFPS.size
        }

        onFrame?.invoke(Status.Success(fps), outputOverlay, outputReadings, feedback, landmarks)
    }

    fun stop() {
        outputOverlay = null
        belviTecMP.stop()
    }

    override fun onFrameAvailable(texture: SurfaceTexture?) {
        belviTecMP.onFrameAvailable(texture)
    }
}
