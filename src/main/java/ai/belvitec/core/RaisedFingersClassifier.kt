/*
 * Turns one hand's landmark list into an integer finger label using a tree ensemble loaded from an
 * asset when the classifier is built. run scales the x and y coordinates separately to the 0–1
 * range. It then fills a 26-value feature vector: 15 joint angles in degrees, followed by 11 point
 * distances. The label is the model's label at the index its argmax picks for that vector. run
 * returns null when there are no landmarks or no model.
 */
package ai.belvitec.core

import ai.belvitec.core.Landmarks.Hand.*
import android.content.Context
import com.google.mediapipe.formats.proto.LandmarkProto
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

class RaisedFingersClassifier(context: Context) {
    /**
     * Null when the asset fails to load, and run then returns null on every call.
     */
    private val model = loadTreeEnsemble(context, "hand_fingers_clf.treebin")

    /**
     * The position of each triple in this list fixes its feature slot, 0 to 14.
     */
    private val angleTriplets = listOf(
        // Angles of the joints of each finger
        Triple(WRIST, INDEX_FINGER_MCP, INDEX_FINGER_PIP),
        Triple(WRIST, MIDDLE_FINGER_MCP, MIDDLE_FINGER_PIP),
        Triple(WRIST, RING_FINGER_MCP, RING_FINGER_PIP),
        Triple(WRIST, PINKY_FINGER_MCP, PINKY_FINGER_PIP),
        Triple(WRIST, THUMB_CMC, THUMB_MCP),
        Triple(INDEX_FINGER_MCP, INDEX_FINGER_PIP, INDEX_FINGER_DIP),
        Triple(MIDDLE_FINGER_MCP, MIDDLE_FINGER_PIP, MIDDLE_FINGER_DIP),
        Triple(RING_FINGER_MCP, RING_FINGER_PIP, RING_FINGER_DIP),
        Triple(PINKY_FINGER_MCP, PINKY_FINGER_PIP, PINKY_FINGER_DIP),
        Triple(THUMB_CMC, THUMB_MCP, THUMB_IP),
        Triple(INDEX_FINGER_PIP, INDEX_FINGER_DIP, INDEX_FINGER_TIP),
        Triple(MIDDLE_FINGER_PIP, MIDDLE_FINGER_DIP, MIDDLE_FINGER_TIP),
        Triple(RING_FINGER_PIP, RING_FINGER_DIP, RING_FINGER_TIP),
        Triple(PINKY_FINGER_PIP, PINKY_FINGER_DIP, PINKY_FINGER_TIP),
        Triple(THUMB_MCP, THUMB_IP, THUMB_TIP),
    )

    /**
     * Distances fill feature slots 15 to 25, in this order.
     */
    private val distancePairs = listOf(
        // Euclidean distance between each fingertip and other landmarks
        Pair(INDEX_FINGER_TIP, INDEX_FINGER_MCP),
        Pair(MIDDLE_FINGER_TIP, MIDDLE_FINGER_MCP),
        Pair(RING_FINGER_TIP, RING_FINGER_MCP),
        Pair(PINKY_FINGER_TIP, PINKY_FINGER_MCP),
        Pair(THUMB_TIP, WRIST),
        Pair(THUMB_TIP, INDEX_FINGER_MCP),
        Pair(THUMB_TIP, INDEX_FINGER_TIP),
        // Pairwise distances between fingertips
        Pair(INDEX_FINGER_TIP, MIDDLE_FINGER_TIP),
        Pair(MIDDLE_FINGER_TIP, RING_FINGER_TIP),
        Pair(RING_FINGER_TIP, PINKY_FINGER_TIP),
        Pair(THUMB_TIP, INDEX_FINGER_TIP)
    )

    fun run(handLandmarks: List<LandmarkProto.Landmark>): Int? {
        if (handLandmarks.isEmpty()) return null
        if (model == null) return null

        // Scaling removes the hand's position and size in the frame, per axis; for example, xs
        // 0.2, 0.4 and 0.6 become 0, 0.5 and 1.
        val lmX = minMaxNormalize(handLandmarks.map {it.x.toDouble()})
        val lmY = minMaxNormalize(handLandmarks.map {it.y.toDouble()})

        // First compute angles and then distances
        val features = FloatArray(angleTriplets.size + distancePairs.size)
        // Landmarks are looked up by enum ordinal, so handLandmarks must follow Landmarks.Hand
        // order.
        angleTriplets.forEachIndexed { i, (p0, p1, p2) ->
            val a = doubleArrayOf(lmX[p0.ordinal], lmY[p0.ordinal])
            val b = doubleArrayOf(lmX[p1.ordinal], lmY[p1.ordinal])
            val c = doubleArrayOf(lmX[p2.ordinal], lmY[p2.ordinal])
            features[i] = calcAngle(a, b, c).toFloat()
        }
        distancePairs.forEachIndexed { i, (p0, p1) ->
            val dx = lmX[p0.ordinal] - lmX[p1.ordinal]
            val dy = lmY[p0.ordinal] - lmY[p1.ordinal]
            features[i + angleTriplets.size] = sqrt(dx * dx + dy * dy).toFloat()
        }

        return model.labels[model.argmax(features)].toInt()
    }

    private fun calcAngle(p0: DoubleArray, p1: DoubleArray, p2: DoubleArray): Double {
        // Law of cosines on the squared side lengths, angle at p1 in degrees
        val a = sq(p1[0] - p0[0]) + sq(p1[1] - p0[1])
        val b = sq(p1[0] - p2[0]) + sq(p1[1] - p2[1])
        val c = sq(p2[0] - p0[0]) + sq(p2[1] - p0[1])
        val divisor = sqrt(4.0 * a * b)
        // A zero-length side, where p1 coincides with p0 or p2, gives 0 degrees instead of NaN.
        if (divisor == 0.0) return 0.0
        return acos((a + b - c) / divisor) * 180 / PI
    }

    private fun sq(x: Double): Double = x * x
}

/**
 * Applied to each axis on its own; an empty list is returned unchanged.
 */
private fun minMaxNormalize(values: List<Double>): List<Double> {
    if (values.isEmpty()) return values
    val min = values.min()
    val max = values.max()
    val diff = max - min
    // All values equal: map everything to zero instead of dividing by zero
    if (diff == 0.0) return values.map { 0.0 }
    return values.map { (it - min) / diff }
}
