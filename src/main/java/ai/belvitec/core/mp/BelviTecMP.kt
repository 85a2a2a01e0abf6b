/*
 * Runs a MediaPipe holistic graph on the GPU. start() prepares native assets, builds the EGL
 * context, texture converter and FrameProcessor, registers side packets and output callbacks, then
 * preheats on a background thread. Camera frames enter through onFrameAvailable and reach the
 * processor only after the graph reports a successful start. onCameraStarted and that start
 * callback both apply displaySize and isFrontCamera, so the camera can start before or after the
 * graph. Parsed pose landmarks and output-frame timestamps go to belviTec until stop() tears
 * everything down.
 */
package ai.belvitec.core.mp

import ai.belvitec.core.BelviTec
import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.framework.AndroidAssetUtil
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.framework.PacketGetter
import com.google.mediapipe.glutil.EglManager
import com.google.protobuf.InvalidProtocolBufferException

class BelviTecMP(val context: Context, val belviTec: BelviTec) {

    companion object {
        private const val TAG = "BelviTecMP"

        // Load all native libraries needed by the app.
        init {
            System.loadLibrary("mediapipe_jni")

            System.loadLibrary("opencv_java4")
        }

        /**
         * These strings pick the graph asset and address its streams and side packets by name.
         */
        private const val BINARY_GRAPH_NAME = "holistic_tracking_gpu.binarypb"
        private const val INPUT_VIDEO_STREAM_NAME = "input_video"
        private const val OUTPUT_VIDEO_STREAM_NAME = "output_video"
        private const val OUTPUT_LANDMARKS_STREAM_NAME = "pose_landmarks"
        private const val OUTPUT_LANDMARKS_STREAM_WORLD_NAME = "pose_world_landmarks"
        private const val OUTPUT_LANDMARKS_STREAM_FACE_NAME = "face_landmarks"
        private const val OUTPUT_LANDMARKS_STREAM_FACE_ENABLED = "face_landmarks_enabled"
        private const val OUTPUT_LANDMARKS_STREAM_HAND_ENABLED = "hand_landmarks_enabled"
        private const val OUTPUT_LANDMARKS_ROTATION_DEGREES = "rotation_degrees"
        private const val OUTPUT_LANDMARKS_STREAM_LEFT_HAND_NAME = "left_hand_landmarks"
        private const val OUTPUT_LANDMARKS_STREAM_RIGHT_HAND_NAME = "right_hand_landmarks"
    }

    private var eglManager: EglManager? = null
    /**
     * Null before start() and after stop().
     */
    var processor: FrameProcessor? = null
    private var converter: ExternalTextureConverter? = null
    /**
     * Kept so the graph-start callback can reapply camera settings that arrived before the graph
     * was ready.
     */
    private var displaySize: Size? = null
    private var isFrontCamera = false
    private var hasLoadedMediaPipe = false

    fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // Does nothing while the converter is absent, for example before start().
        converter?.thread?.onFrameAvailable(surfaceTexture)
    }

    fun onCameraStarted(isFrontCamera: Boolean, displaySize: Size) {
        println("onCameraStarted")
        this.displaySize = displaySize
        this.isFrontCamera = isFrontCamera
        converter?.thread?.destinationSize = displaySize

        // Front camera means no vertical flip and a 180-degree rotation. The back camera is
        // flipped with no rotation, matching the graph-start callback.
        if (isFrontCamera) {
            converter?.thread?.setFlipY(false)
            processor?.setRotation(180)
        } else {
            converter?.thread?.setFlipY(true)
            processor?.setRotation(0)
        }
    }

    fun start() {
        // Lets native code read the graph and model assets from the app package, so it must run
        // before the processor is built.
        AndroidAssetUtil.initializeNativeAssetManager(context)

        createProcessor()

        // Preheating runs off the calling thread and depends on createProcessor having just set
        // processor.
        Thread { processor!!.preheat() }.start()
    }

    fun createProcessor() {
        // The null argument means this EGL context shares with no parent. The converter and
        // processor both take it.
        eglManager = EglManager(null)
        converter = ExternalTextureConverter(
            eglManager!!.context,
            1,
            1
        )

        processor = FrameProcessor(
            context,
            eglManager!!.nativeContext,
            BINARY_GRAPH_NAME,
            INPUT_VIDEO_STREAM_NAME,
            OUTPUT_VIDEO_STREAM_NAME
        ) {
            // it is true only on a successful start. Connecting the converter here means no frames
            // reach the processor earlier.
            if (it) {
                hasLoadedMediaPipe = true
                // Configure the converter output size and orientation, then feed its frames
                // into the processor.
                Log.i(TAG, "Graph Started, success $it")
                converter?.thread?.destinationSize = displaySize
                if (isFrontCamera) {
                    converter?.thread?.setFlipY(false)
                    processor?.setRotation(180)
                } else {
                    converter?.thread?.setFlipY(true)
                    processor?.setRotation(0)
                }

                converter?.addConsumer(processor)
            } else {
                Log.e(TAG, "Graph Failed to start")
            }
        }

        val packetCreator = processor!!.packetCreator
        val inputSidePackets: MutableMap<String, Packet> = LinkedHashMap()

        // Hand landmarks are disabled, model complexity is 1 and vertical flipping is off. The
        // names must match side packets the graph declares.
        inputSidePackets[OUTPUT_LANDMARKS_STREAM_HAND_ENABLED] = packetCreator.createBool(false)
        inputSidePackets["model_complexity"] = packetCreator.createInt32(1)
        inputSidePackets["flip_vertically"] = packetCreator.createBool(false)
        processor!!.setInputSidePackets(inputSidePackets.toMap())

        // Output video packets pass only their timestamp to belviTec.
        processor!!.addPacketCallback(
            OUTPUT_VIDEO_STREAM_NAME
        ) { packet: Packet ->
            belviTec.mediaPipeFrameDidUpdate(packet.timestamp)
        }

        processor!!.addPacketCallback(
            OUTPUT_LANDMARKS_STREAM_NAME
        ) { packet: Packet ->
            val landmarksRaw = PacketGetter.getProtoBytes(packet)
            try {
                val poseLandmarks = LandmarkProto.LandmarkList.parseFrom(landmarksRaw)

                belviTec.mediaPipeDidOutput(
                    poseLandmarks.landmarkList,
                    null,
                    null,
                    null,
                    packet.timestamp
                )

            } catch (e: InvalidProtocolBufferException) {
                // A malformed packet is printed and dropped without notifying belviTec, and later
                // packets are still handled.
                e.printStackTrace()
            }
        }
    }

    fun stop() {
        // The converter is closed first, so it stops feeding the processor before the processor
        // closes, and the EGL context that both use is released last; start() makes a new one.
        // Afterwards onFrameAvailable does nothing until start() runs again.
        converter?.close()
        converter = null
        processor?.close()
        processor = null
        eglManager?.release()
        eglManager = null
    }
}
