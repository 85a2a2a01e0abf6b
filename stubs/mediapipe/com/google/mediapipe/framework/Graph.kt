// Stand-in for the MediaPipe engine, which no registry here serves and which is a native host of
// its own. It reads the graph config's stream names and runs the graph's stream contract, but it
// cannot see pixels: for each input_video packet it emits output_video at that timestamp, and it
// emits pose_landmarks only when the host side has queued a pose with queuePose.
package com.google.mediapipe.framework

import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.formats.proto.readProtoFields
import com.google.protobuf.WireFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class Graph {
    private val inputStreams = mutableSetOf<String>()
    private val outputStreams = mutableSetOf<String>()
    private val callbacks = ConcurrentHashMap<String, MutableList<(Packet) -> Unit>>()
    @Volatile
    private var running = false

    /** Reads a binary CalculatorGraphConfig: input_stream is field 10 and output_stream field 15. */
    fun loadBinaryGraph(config: ByteArray) {
        readProtoFields(config) { input, field, wireType ->
            val streams = if (wireType != WireFormat.WIRETYPE_LENGTH_DELIMITED) null
            else if (field == 10) inputStreams else if (field == 15) outputStreams else null
            streams?.add(input.readString()) != null
        }
        require(VIDEO_IN in inputStreams && VIDEO_OUT in outputStreams) { "the graph has no video streams" }
    }

    fun setParentGlContext(nativeContext: Long) {
        // No GL context is shared: the stand-in does not render.
    }

    fun setInputSidePackets(packets: Map<String, Packet>) {
        // The stand-in's outputs depend on no side packet.
    }

    fun addPacketCallback(streamName: String, callback: (Packet) -> Unit) {
        callbacks.getOrPut(streamName) { CopyOnWriteArrayList() }.add(callback)
    }

    fun startRunningGraph() {
        require(outputStreams.isNotEmpty()) { "no graph config is loaded" }
        val unknown = callbacks.keys - outputStreams
        require(unknown.isEmpty()) { "the graph has no output streams $unknown" }
        running = true
    }

    fun addConsumablePacketToInputStream(streamName: String, packet: Packet, timestamp: Long) {
        check(running) { "the graph is not running" }
        require(streamName in inputStreams) { "the graph has no input stream $streamName" }
        if (streamName != VIDEO_IN) return
        queuedPoses.poll()?.let { emit(POSE_OUT, Packet(it.toByteArray(), timestamp)) }
        emit(VIDEO_OUT, Packet(packet.value, timestamp))
    }

    fun tearDown() {
        running = false
        callbacks.clear()
    }

    private fun emit(streamName: String, packet: Packet) {
        if (running && streamName in outputStreams) callbacks[streamName]?.forEach { it(packet) }
    }

    companion object {
        private const val VIDEO_IN = "input_video"
        private const val VIDEO_OUT = "output_video"
        private const val POSE_OUT = "pose_landmarks"

        private val queuedPoses = ConcurrentLinkedQueue<LandmarkProto.LandmarkList>()

        /** Host side: the pose that the engine reports for the next video frame it receives. */
        @JvmStatic
        fun queuePose(pose: LandmarkProto.LandmarkList) {
            queuedPoses.add(pose)
        }
    }
}
