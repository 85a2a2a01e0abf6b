// Stand-in for MediaPipe's packets, which no registry here serves: a value and its timestamp.
package com.google.mediapipe.framework

class Packet(val value: Any?, val timestamp: Long = 0)

/** Makes the input packets that FrameProcessor sends into the graph. */
class PacketCreator {
    fun createBool(value: Boolean) = Packet(value)
    fun createInt32(value: Int) = Packet(value)
    fun createGpuBuffer(frame: TextureFrame) = Packet(frame)
}

object PacketGetter {
    /** The serialised message that a proto packet carries. */
    @JvmStatic
    fun getProtoBytes(packet: Packet): ByteArray = packet.value as ByteArray
}

/** A rendered GPU frame, stamped in microseconds. */
interface TextureFrame {
    val width: Int
    val height: Int
    val timestamp: Long
}
