// Stand-in for MediaPipe's landmark messages, which no registry here serves. It holds the two
// messages that the SDK reads and writes them in the protobuf wire format through protobuf-java.
package com.google.mediapipe.formats.proto

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream

object LandmarkProto {

    /** One landmark: fields 1 to 5 are x, y, z, visibility and presence, each a float. */
    data class Landmark(
        val x: Float = 0f,
        val y: Float = 0f,
        val z: Float = 0f,
        val visibility: Float = 0f,
        val presence: Float = 0f,
    ) {
        internal fun writeTo(out: CodedOutputStream) {
            listOf(x, y, z, visibility, presence).forEachIndexed { i, v -> out.writeFloat(i + 1, v) }
        }

        internal companion object {
            fun parse(bytes: ByteArray): Landmark {
                val v = FloatArray(5)
                readProtoFields(bytes) { input, field, wireType ->
                    val known = field in 1..5 && wireType == WireFormat.WIRETYPE_FIXED32
                    if (known) v[field - 1] = input.readFloat()
                    known
                }
                return Landmark(v[0], v[1], v[2], v[3], v[4])
            }
        }
    }

    /** A list of landmarks: field 1, repeated, each a length-delimited Landmark. */
    class LandmarkList(val landmarkList: List<Landmark>) {

        fun toByteArray(): ByteArray {
            val bytes = ByteArrayOutputStream()
            val out = CodedOutputStream.newInstance(bytes)
            for (landmark in landmarkList) {
                val item = ByteArrayOutputStream()
                CodedOutputStream.newInstance(item).also { landmark.writeTo(it) }.flush()
                out.writeByteArray(1, item.toByteArray())
            }
            out.flush()
            return bytes.toByteArray()
        }

        companion object {
            /** Throws protobuf's InvalidProtocolBufferException on malformed input. */
            @JvmStatic
            fun parseFrom(bytes: ByteArray): LandmarkList {
                val landmarks = mutableListOf<Landmark>()
                readProtoFields(bytes) { input, field, wireType ->
                    val known = field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED
                    if (known) landmarks.add(Landmark.parse(input.readByteArray()))
                    known
                }
                return LandmarkList(landmarks)
            }
        }
    }
}

/** Reads every field of a message in turn; fields that [read] does not take are skipped. */
internal fun readProtoFields(bytes: ByteArray, read: (CodedInputStream, Int, Int) -> Boolean) {
    val input = CodedInputStream.newInstance(bytes)
    while (true) {
        val tag = input.readTag()
        if (tag == 0) return
        if (!read(input, WireFormat.getTagFieldNumber(tag), WireFormat.getTagWireType(tag))) {
            input.skipField(tag)
        }
    }
}
