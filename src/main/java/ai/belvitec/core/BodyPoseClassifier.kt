/*
 * Guesses a body pose from pose landmarks with an ONNX model read from the app's assets. The
 * constructor opens the runtime environment and session once. Each predict call goes through
 * predictProba, which scales the landmark coordinates, builds 40 pair-difference features, runs
 * the model, softmaxes five class scores and passes them through one smoother instance shared by
 * every call. predict then returns the pose with the highest smoothed probability, or null if
 * anything fails.
 */
package ai.belvitec.core

import ai.onnxruntime.OnnxMap
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context

import com.google.mediapipe.framework.AndroidAssetUtil

import java.nio.FloatBuffer

import kotlin.math.exp

/**
 * Min-max scales values into 0..1, e.g. [2, 4, 6] becomes [0, 0.5, 1], removing the axis offset
 * and spread.
 */
private fun List<Float>.normalize(): List<Float> {
  if (this.isEmpty()) {
    return emptyList()
  }

  val min = this.minOrNull() ?: return this
  val max = this.maxOrNull() ?: return this

  // Equal values would make max - min zero, so every value maps to 0 instead of dividing by zero.
  if (max == min) {
    return this.map { 0f }
  }

  return this.map { (it - min) / (max - min) }
}

/**
 * A class that classifies body pose from a set of landmarks.
 */
internal class BodyPoseClassifier(private val context: Context) {

  /**
   * Both stay null if loading the model throws in init.
   */
  private var ortEnvironment: OrtEnvironment? = null
  private var ortSession: OrtSession? = null
  private val smoother = BelviTecClassifierSmoother(0.9, 10)

  init {
    try {
      ortEnvironment = OrtEnvironment.getEnvironment()
      val model = AndroidAssetUtil.getAssetBytes(context.assets, "body_pose_clf.onnx")
      ortSession = ortEnvironment?.createSession(model)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Returns null for empty landmarks or any exception during feature building, inference or score
   * lookup.
   */
  private fun predictProba(landmarks: Landmarks): Map<BodyPose, Double>? {
    if (landmarks.poseLandmarks.isEmpty()) {
      return null
    }

    try {

      // Each pair adds an x difference then a y difference, so these 20 pairs give 40 features;
      // pair order fixes feature order and must match what the model expects.
      val connections = listOf(
        listOf(Landmarks.Body.Hip(Side.LEFT), Landmarks.Body.Shoulder(Side.LEFT)),
        listOf(Landmarks.Body.Hip(Side.RIGHT), Landmarks.Body.Shoulder(Side.RIGHT)),
        listOf(Landmarks.Body.Shoulder(Side.LEFT), Landmarks.Body.Elbow(Side.LEFT)),
        listOf(Landmarks.Body.Shoulder(Side.RIGHT), Landmarks.Body.Elbow(Side.RIGHT)),
        listOf(Landmarks.Body.Elbow(Side.LEFT), Landmarks.Body.Wrist(Side.LEFT)),
        listOf(Landmarks.Body.Elbow(Side.RIGHT), Landmarks.Body.Wrist(Side.RIGHT)),
        listOf(Landmarks.Body.Hip(Side.LEFT), Landmarks.Body.Knee(Side.LEFT)),
        listOf(Landmarks.Body.Hip(Side.RIGHT), Landmarks.Body.Knee(Side.RIGHT)),
        listOf(Landmarks.Body.Shoulder(Side.LEFT), Landmarks.Body.Wrist(Side.LEFT)),
        listOf(Landmarks.Body.Shoulder(Side.RIGHT), Landmarks.Body.Wrist(Side.RIGHT)),
        listOf(Landmarks.Body.Hip(Side.LEFT), Landmarks.Body.Wrist(Side.LEFT)),
        listOf(Landmarks.Body.Hip(Side.RIGHT), Landmarks.Body.Wrist(Side.RIGHT)),
        listOf(Landmarks.Body.Shoulder(Side.LEFT), Landmarks.Body.Ankle(Side.LEFT)),
        listOf(Landmarks.Body.Shoulder(Side.RIGHT), Landmarks.Body.Ankle(Side.RIGHT)),
        listOf(Landmarks.Body.Hip(Side.LEFT), Landmarks.Body.Ankle(Side.LEFT)),
        listOf(Landmarks.Body.Hip(Side.RIGHT), Landmarks.Body.Ankle(Side.RIGHT)),
        listOf(Landmarks.Body.Elbow(Side.LEFT), Landmarks.Body.Elbow(Side.RIGHT)),
        listOf(Landmarks.Body.Knee(Side.LEFT), Landmarks.Body.Knee(Side.RIGHT)),
        listOf(Landmarks.Body.Wrist(Side.LEFT), Landmarks.Body.Wrist(Side.RIGHT)),
        listOf(Landmarks.Body.Ankle(Side.LEFT), Landmarks.Body.Ankle(Side.RIGHT))
      )

      // x and y are scaled separately, each over all pose landmarks, before the differences are
      // taken.
      val xs = landmarks.poseLandmarks.map { it.x }.normalize()
      val ys = landmarks.poseLandmarks.map { it.y }.normalize()

      val features = arrayListOf<Float>()

      // Indexing assumes every landmark's mediaPipeArrayIndex is set and within the list,
      // otherwise the exception path returns null.
      connections.forEach { (p1, p2) ->
        val p1Xs = xs[p1.mediaPipeArrayIndex!!]
        val p2Xs = xs[p2.mediaPipeArrayIndex!!]
        val p1Ys = ys[p1.mediaPipeArrayIndex!!]
        val p2Ys = ys[p2.mediaPipeArrayIndex!!]
        features.add(p1Xs - p2Xs)
        features.add(p1Ys - p2Ys)
      }

      // Create input tensor with shape [1, number of features]
      val inputShape = longArrayOf(1, features.size.toLong())

      // Create FloatBuffer with the actual size needed
      val inputBuffer = FloatBuffer.allocate(features.size)
      features.forEach { inputBuffer.put(it) }
      // The puts leave the position at the end; without rewinding, the tensor would read no data.
      inputBuffer.rewind() // Reset buffer position to 0 before passing to ONNX Runtime

      // The tensor and the run's result hold native memory, so both are closed once the scores
      // are copied out.
      val value = OnnxTensor.createTensor(ortEnvironment, inputBuffer, inputShape).use { inputTensor ->
        ortSession?.run(mapOf("features" to inputTensor)).use { output ->
          @Suppress("UNCHECKED_CAST")
          ((output?.get(1)?.value as? List<*>)?.get(0) as OnnxMap).value as? HashMap<String, Float>
        }
      }

      // Key order sets the index of each probability that the returned map uses below.
      val keys = listOf(
        "vertical_front",
        "vertical_side",
        "horizontal_front",
        "horizontal_side_back_up",
        "horizontal_side_back_down"
      )
      // Softmax: each score is exponentiated and divided by the sum, so with scores 1 and 0 alone
      // the results would be about 0.73 and 0.27; a missing key throws through the !!.
      val expScores = keys.map { exp(value?.get(it)!!.toDouble()) }
      val expScoresSum = expScores.sum()

      val probs = expScores.map { it / expScoresSum }
      // Smoothing happens on the probability list before it is mapped to poses.
      val smoothedProbs = smoother.smooth(probs)
      // Only five of the seven BodyPose values can come out; the sitting poses never do.
      return mapOf(
        BodyPose.STAND_FACING to smoothedProbs[0],
        BodyPose.STAND_SIDE_ON to smoothedProbs[1],
        BodyPose.FLOOR_FACING to smoothedProbs[2],
        BodyPose.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND to smoothedProbs[3],
        BodyPose.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND to smoothedProbs[4]
      )
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  /** Predicts the most likely body pose a set of landmarks represents. **/
  fun predict(landmarks: Landmarks): BodyPose? = predictProba(landmarks)?.maxByOrNull { (_, v) -> v }?.key
}
