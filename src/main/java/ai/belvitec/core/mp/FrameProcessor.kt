package ai.belvitec.core.mp

import ai.belvitec.core.OnStartedListener
import android.content.Context
import android.util.Log
import com.google.mediapipe.components.TextureFrameConsumer
import com.google.mediapipe.framework.AndroidAssetUtil
import com.google.mediapipe.framework.Graph
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.framework.PacketCreator
import com.google.mediapipe.framework.TextureFrame

/**
 * Runs the MediaPipe graph named by [graphName]: camera frames go into [inputStream], and the
 * graph's outputs reach the callbacks given to [addPacketCallback]. [outputStream] is the graph's
 * video output. The graph starts in [preheat], which reports the outcome to [onStartedListener].
 */
class FrameProcessor(
    private val context: Context,
    private val parentNativeContext: Long,
    private val graphName: String,
    private val inputStream: String,
    val outputStream: String,
    private val onStartedListener: OnStartedListener
) : TextureFrameConsumer {

    private val graph = Graph()
    val packetCreator = PacketCreator()
    @Volatile
    private var rotation = 0
    @Volatile
    private var started = false

    fun setInputSidePackets(packets: Map<String, Packet>) = graph.setInputSidePackets(packets)

    fun addPacketCallback(streamName: String, callback: (Packet) -> Unit) =
        graph.addPacketCallback(streamName, callback)

    fun setRotation(degrees: Int) {
        rotation = degrees
    }

    /** Loads the binary graph asset and starts the graph. */
    fun preheat() {
        started = try {
            graph.loadBinaryGraph(AndroidAssetUtil.getAssetBytes(context.assets, graphName))
            graph.setParentGlContext(parentNativeContext)
            graph.startRunningGraph()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Graph $graphName did not start", e)
            false
        }
        onStartedListener.OnStarted(started)
    }

    /** Sends the frame and the rotation into the graph at the frame's timestamp. */
    override fun onNewFrame(frame: TextureFrame) {
        if (!started) return
        graph.addConsumablePacketToInputStream(ROTATION_STREAM, packetCreator.createInt32(rotation), frame.timestamp)
        graph.addConsumablePacketToInputStream(inputStream, packetCreator.createGpuBuffer(frame), frame.timestamp)
    }

    fun close() {
        started = false
        graph.tearDown()
    }

    companion object {
        private const val TAG = "FrameProcessor"
        private const val ROTATION_STREAM = "rotation_degrees"
    }
}
