package ai.belvitec.example

import com.google.mediapipe.formats.proto.LandmarkProto.Landmark
import com.google.mediapipe.formats.proto.LandmarkProto.LandmarkList

private typealias P = Pair<Float, Float>

/**
 * Poses made for the example, as the pose engine would report them: 33 landmarks in MediaPipe's
 * order, x and y normalised to the frame (y grows downward), all fully visible. Each pair is the
 * person's left joint, then the right; face, hand and foot points follow from the joints.
 */
object Poses {
    fun standing() = pose(
        nose = 0.50f to 0.15f,
        shoulders = (0.58f to 0.25f) to (0.42f to 0.25f),
        elbows = (0.61f to 0.37f) to (0.39f to 0.37f),
        wrists = (0.62f to 0.48f) to (0.38f to 0.48f),
        hips = (0.555f to 0.50f) to (0.445f to 0.50f),
        knees = (0.56f to 0.67f) to (0.44f to 0.67f),
        ankles = (0.56f to 0.84f) to (0.44f to 0.84f),
    )

    fun squatting() = pose(
        nose = 0.50f to 0.40f,
        shoulders = (0.58f to 0.50f) to (0.42f to 0.50f),
        elbows = (0.63f to 0.60f) to (0.37f to 0.60f),
        wrists = (0.64f to 0.70f) to (0.36f to 0.70f),
        hips = (0.56f to 0.68f) to (0.44f to 0.68f),
        knees = (0.60f to 0.70f) to (0.40f to 0.70f),
        ankles = (0.57f to 0.84f) to (0.43f to 0.84f),
    )

    /** On the back, side-on to the camera, head to the left. */
    fun lying() = pose(
        nose = 0.12f to 0.66f,
        shoulders = (0.24f to 0.700f) to (0.24f to 0.695f),
        elbows = (0.36f to 0.710f) to (0.36f to 0.705f),
        wrists = (0.47f to 0.715f) to (0.47f to 0.710f),
        hips = (0.50f to 0.710f) to (0.50f to 0.705f),
        knees = (0.70f to 0.710f) to (0.70f to 0.705f),
        ankles = (0.88f to 0.720f) to (0.88f to 0.715f),
        toes = 0.02f,
    )

    fun pose(
        nose: P, shoulders: Pair<P, P>, elbows: Pair<P, P>, wrists: Pair<P, P>,
        hips: Pair<P, P>, knees: Pair<P, P>, ankles: Pair<P, P>, toes: Float = 0f,
    ): LandmarkList {
        val (nx, ny) = nose
        val face = listOf(
            nose, nx + 0.01f to ny - 0.02f, nx + 0.02f to ny - 0.02f, nx + 0.03f to ny - 0.02f,
            nx - 0.01f to ny - 0.02f, nx - 0.02f to ny - 0.02f, nx - 0.03f to ny - 0.02f,
            nx + 0.05f to ny - 0.01f, nx - 0.05f to ny - 0.01f, nx + 0.02f to ny + 0.03f, nx - 0.02f to ny + 0.03f,
        )
        val arms = listOf(shoulders, elbows, wrists).flatMap { listOf(it.first, it.second) }
        // Pinky, index and thumb carry on from the forearm.
        val hands = listOf(0.30f, 0.35f, 0.20f).flatMap { reach ->
            listOf(elbows.first to wrists.first, elbows.second to wrists.second).map { (e, w) ->
                w.first + (w.first - e.first) * reach to w.second + (w.second - e.second) * reach
            }
        }
        val legs = listOf(hips, knees, ankles).flatMap { listOf(it.first, it.second) }
        val feet = listOf(ankles.first.first to ankles.first.second + 0.02f, ankles.second.first to ankles.second.second + 0.02f,
            ankles.first.first + toes to ankles.first.second + 0.03f, ankles.second.first + toes to ankles.second.second + 0.03f)
        val points = face + arms + hands + legs + feet
        return LandmarkList(points.map { (x, y) -> Landmark(x, y, 0f, 1f, 1f) })
    }
}
