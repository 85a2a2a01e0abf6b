package ai.belvitec.core

import ai.belvitec.core.Landmarks.Hand
import android.content.Context
import com.google.mediapipe.formats.proto.LandmarkProto
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.sqrt

// ThumbsUpDownClassifier — thumb gesture classifier from hand landmarks.
//
// Features, computed on min-max normalized x/y coordinates:
//   • Joint angles:               15 values
//   • Landmark-pair offsets:      11 pairs × (dx, dy)
//
// States: thumb_up | thumb_down | other

/** Thumb gesture classifier from MediaPipe hand landmarks. */
class ThumbsUpDownClassifier(context: Context) {

    /** Classification result: gesture class + probability. */
    data class Prediction(val probability: Double, val state: String)

    private val model: TreeEnsemble? = loadTreeEnsemble(context, "thumbs_clf.treebin")
    private val smoother = BelviTecClassifierSmoother(0.9, 10)

    // Joint angle triplets per finger: wrist–MCP–PIP, MCP–PIP–DIP, PIP–DIP–TIP
    // (thumb: wrist–CMC–MCP, CMC–MCP–IP, MCP–IP–TIP).
    private val angleTriplets = listOf(
        Triple(Hand.WRIST, Hand.INDEX_FINGER_MCP, Hand.INDEX_FINGER_PIP),
        Triple(Hand.WRIST, Hand.MIDDLE_FINGER_MCP, Hand.MIDDLE_FINGER_PIP),
        Triple(Hand.WRIST, Hand.RING_FINGER_MCP, Hand.RING_FINGER_PIP),
        Triple(Hand.WRIST, Hand.PINKY_FINGER_MCP, Hand.PINKY_FINGER_PIP),
        Triple(Hand.WRIST, Hand.THUMB_CMC, Hand.THUMB_MCP),
        Triple(Hand.INDEX_FINGER_MCP, Hand.INDEX_FINGER_PIP, Hand.INDEX_FINGER_DIP),
        Triple(Hand.MIDDLE_FINGER_MCP, Hand.MIDDLE_FINGER_PIP, Hand.MIDDLE_FINGER_DIP),
        Triple(Hand.RING_FINGER_MCP, Hand.RING_FINGER_PIP, Hand.RING_FINGER_DIP),
        Triple(Hand.PINKY_FINGER_MCP, Hand.PINKY_FINGER_PIP, Hand.PINKY_FINGER_DIP),
        Triple(Hand.THUMB_CMC, Hand.THUMB_MCP, Hand.THUMB_IP),
        Triple(Hand.INDEX_FINGER_PIP, Hand.INDEX_FINGER_DIP, Hand.INDEX_FINGER_TIP),
        Triple(Hand.MIDDLE_FINGER_PIP, Hand.MIDDLE_FINGER_DIP, Hand.MIDDLE_FINGER_TIP),
        Triple(Hand.RING_FINGER_PIP, Hand.RING_FINGER_DIP, Hand.RING_FINGER_TIP),
        Triple(Hand.PINKY_FINGER_PIP, Hand.PINKY_FINGER_DIP, Hand.PINKY_FINGER_TIP),
        Triple(Hand.THUMB_MCP, Hand.THUMB_IP, Hand.THUMB_TIP),
    )

    // Landmark pairs whose dx/dy offsets are used as features.
    private val distancePairs = listOf(
        Pair(Hand.INDEX_FINGER_TIP, Hand.INDEX_FINGER_MCP),
        Pair(Hand.MIDDLE_FINGER_TIP, Hand.MIDDLE_FINGER_MCP),
        Pair(Hand.RING_FINGER_TIP, Hand.RING_FINGER_MCP),
        Pair(Hand.PINKY_FINGER_TIP, Hand.PINKY_FINGER_MCP),
        Pair(Hand.THUMB_TIP, Hand.WRIST),
        Pair(Hand.THUMB_TIP, Hand.INDEX_FINGER_MCP),
        Pair(Hand.THUMB_TIP, Hand.INDEX_FINGER_TIP),
        Pair(Hand.INDEX_FINGER_TIP, Hand.MIDDLE_FINGER_TIP),
        Pair(Hand.MIDDLE_FINGER_TIP, Hand.RING_FINGER_TIP),
        Pair(Hand.RING_FINGER_TIP, Hand.PINKY_FINGER_TIP),
        Pair(Hand.THUMB_TIP, Hand.INDEX_FINGER_TIP),
    )

    /** Classify one hand's landmarks; null without landmarks or without a loaded model. */
    fun run(handLandmarks: List<LandmarkProto.Landmark>): Prediction? {
        // No landmarks means no prediction, and neither does a model that failed to load, so
        // callers must handle null.
        if (handLandmarks.isEmpty()) return null
        val model = this.model ?: return null

        // Min-max normalization of x/y to [0,1].
        val xs = handLandmarks.map { it.x.toDouble() }.minMaxNormalize()
        // x and y are scaled on their own, so the hand is stretched to fill a unit square and the
        // angles below are measured in that stretched space.
        val ys = handLandmarks.map { it.y.toDouble() }.minMaxNormalize()

        // Order matters: the model sees 15 angles then 22 signed offsets, 37 features in total.
        // The scores call throws if the count differs from the model's feature count.
        val features = mutableListOf<Float>()

        // Joint angles (15).
        for ((a, b, c) in angleTriplets) {
            // Landmarks are looked up by Hand ordinal, so the input list must follow the Hand enum
            // order and be long enough for the highest ordinal used.
            features.add(calcAngle(
                doubleArrayOf(xs[a.ordinal], ys[a.ordinal]),
                doubleArrayOf(xs[b.ordinal], ys[b.ordinal]),
                doubleArrayOf(xs[c.ordinal], ys[c.ordinal]),
            ).toFloat())
        }

        // Landmark-pair offsets (11 pairs × dx,dy).
        for ((a, b) in distancePairs) {
            // These are signed differences, not distances, so they keep direction, such as whether
            // the thumb tip lies above or below the wrist.
            features.add((xs[a.ordinal] - xs[b.ordinal]).toFloat())
            features.add((ys[a.ordinal] - ys[b.ordinal]).toFloat())
        }

        // Run inference, map model labels to output states, then smooth.
        val scoresMap = model.labels
            .zip(model.scores(features.toFloatArray()).toList())
            .toMap()

        // Output states are named differently from the model's labels. A label the model lacks
        // scores 0.0.
        val orderedLabels = listOf("thumb_up", "thumb_down", "other")
        val rawScores = orderedLabels.map { label ->
            val modelKey = when (label) {
                "thumb_up" -> "thumbs_up"
                "thumb_down" -> "thumbs_down"
                else -> "other"
            }
            (scoresMap[modelKey] ?: 0.0).toDouble()
        }

        // Smoothing is applied to the raw ensemble scores. Both the argmax and the softmax use the
        // smoothed values.
        val smoothed = smoother.smooth(rawScores)

        // Smoothed argmax + probabilistic softmax.
        val bestIdx = smoothed.indices.maxByOrNull { smoothed[it] } ?: return null
        val expScores = smoothed.map { exp(it) }
        val sumExp = expScores.sum()
        // Softmax of smoothed [2, 0, 0] gives e^2/(e^2+1+1) ≈ 7.389/9.389 ≈ 0.79 for thumb_up.
        val probability = if (sumExp > 0.0) expScores[bestIdx] / sumExp else 0.0

        return Prediction(probability, orderedLabels[bestIdx])
    }

    // Angle at p1 formed by p0–p1–p2, degrees.
    private fun calcAngle(p0: DoubleArray, p1: DoubleArray, p2: DoubleArray): Double {
        // Law of cosines: c=|p0p1|², a=|p1p2|², b=|p0p2|², cos = (a+c−b)/(2·√(a·c)). For
        // (1,0),(0,0),(0,1): a=1, c=1, b=2, giving 90°.
        val c = sq(p0[0] - p1[0]) + sq(p0[1] - p1[1])
        val b = sq(p0[0] - p2[0]) + sq(p0[1] - p2[1])
        val a = sq(p2[0] - p1[0]) + sq(p2[1] - p1[1])
        val denom = sqrt(4.0 * a * c)
        // A zero-length side has no defined angle. It returns 0 instead of the NaN that 0/0 would
        // give.
        if (denom == 0.0) return 0.0
        return acos((a + c - b) / denom) * 180.0 / PI
    }

    private fun sq(v: Double): Double = v * v
}

// Scales values to [0,1]; all zeros when every value is equal.
private fun List<Double>.minMaxNormalize(): List<Double> {
    // An empty list is returned as is.
    if (isEmpty()) return this
    val min = min()
    val max = max()
    val range = max - min
    if (range == 0.0) return map { 0.0 }
    // For example, [2, 4, 6] becomes [0, 0.5, 1].
    return map { (it - min) / range }
}
