/*
 * Checks the fitness features' measure functions and feedback checks on hand-placed poses in a 100
 * by 100 frame, where y grows downward. Most poses are built with Poses.pose from named joint
 * pairs, left first. A few are copies of standing with single MediaPipe indices moved or hidden.
 * Measures are compared within 0.05 of the end they should reach. Checks are compared by the
 * display string of the feedback they return, with null meaning no feedback.
 */
package ai.belvitec.core

import ai.belvitec.example.Poses
import android.util.Size
import com.google.mediapipe.formats.proto.LandmarkProto.Landmark
import com.google.mediapipe.formats.proto.LandmarkProto.LandmarkList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The fitness features' measures and checks, on poses made for them (square frame). */
@RunWith(RobolectricTestRunner::class)
class MeasuresAndChecksTest {
    /**
     * Wraps a pose's landmarks in a Landmarks for a 100 by 100 frame. change may replace any
     * landmark by its index, and by default it keeps each one unchanged.
     */
    private fun lms(pose: LandmarkList, change: (Int, Landmark) -> Landmark = { _, l -> l }) =
        Landmarks(1f, Size(100, 100), pose.landmarkList.mapIndexed(change), null, null, null)

    /**
     * Puts left and right on the same point, so a side-on pose stacks each pair of joints.
     */
    private fun both(x: Float, y: Float) = (x to y) to (x to y)

    // Standing facing, arms down, legs together.
    private val standing = lms(Poses.pose(nose = 0.50f to 0.10f,
        shoulders = (0.56f to 0.25f) to (0.44f to 0.25f), elbows = (0.565f to 0.40f) to (0.435f to 0.40f),
        wrists = (0.572f to 0.55f) to (0.428f to 0.55f), hips = (0.54f to 0.55f) to (0.46f to 0.55f),
        knees = (0.54f to 0.72f) to (0.46f to 0.72f), ankles = (0.538f to 0.89f) to (0.462f to 0.89f)))
    private val squatting = lms(Poses.squatting())

    // Arms straight overhead, legs wide.
    private val star = lms(Poses.pose(nose = 0.50f to 0.10f,
        shoulders = (0.56f to 0.25f) to (0.44f to 0.25f), elbows = (0.572f to 0.10f) to (0.428f to 0.10f),
        wrists = (0.58f to -0.05f) to (0.42f to -0.05f), hips = (0.54f to 0.55f) to (0.46f to 0.55f),
        knees = (0.70f to 0.72f) to (0.30f to 0.72f), ankles = (0.80f to 0.89f) to (0.20f to 0.89f)))

    // Side-on poses, both sides alike, head to the left.
    private fun sideOn(shoulders: Float, elbows: Pair<Float, Float>, wrists: Pair<Float, Float>, hips: Pair<Float, Float>,
                       knees: Pair<Float, Float>, ankles: Pair<Float, Float>) =
        lms(Poses.pose(nose = 0.17f to shoulders - 0.02f, shoulders = both(0.30f, shoulders),
            elbows = both(elbows.first, elbows.second), wrists = both(wrists.first, wrists.second),
            hips = both(hips.first, hips.second), knees = both(knees.first, knees.second), ankles = both(ankles.first, ankles.second)))
    /**
     * The two planks differ only in the wrists. Here they lie level with the elbows, ahead of them
     * along the floor. In straightArmPlank they sit 0.12 below the elbows at almost the same x, so
     * the arm runs straight down from the shoulder.
     */
    private val forearmPlank = sideOn(0.60f, 0.30f to 0.72f, 0.15f to 0.72f, 0.50f to 0.64f, 0.68f to 0.67f, 0.85f to 0.70f)
    private val straightArmPlank = sideOn(0.60f, 0.30f to 0.72f, 0.301f to 0.84f, 0.50f to 0.64f, 0.68f to 0.67f, 0.85f to 0.70f)
    /**
     * forearmPlank with the hips raised from y 0.64 to 0.45 and the knees moved up to match, which
     * plankCheck reports as Lower hips.
     */
    private val pike = sideOn(0.60f, 0.30f to 0.72f, 0.15f to 0.72f, 0.50f to 0.45f, 0.675f to 0.58f, 0.85f to 0.70f)
    /**
     * Every joint lies on or within 0.005 of the line y 0.70, with the elbows and wrists out past
     * the head.
     */
    private val lyingArmsOverhead = sideOn(0.70f, 0.20f to 0.70f, 0.08f to 0.705f, 0.50f to 0.70f, 0.70f to 0.70f, 0.90f to 0.705f)
    /**
     * Hips raised to 0.62 and knees to 0.55 while the ankles rest at 0.75, so the knees are bent.
     */
    private val bridge = sideOn(0.75f, 0.35f to 0.76f, 0.45f to 0.77f, 0.50f to 0.62f, 0.65f to 0.55f, 0.70f to 0.75f)
    /**
     * Hips stay on the floor line while the knees rise to 0.55 and the ankles sit below them at
     * 0.62, which bends the raised legs.
     */
    private val legsUpBentKnees = sideOn(0.70f, 0.40f to 0.70f, 0.45f to 0.705f, 0.50f to 0.70f, 0.50f to 0.55f, 0.60f to 0.62f)
    /**
     * Shoulders at 0.60 sit above the hips at 0.70, with the legs flat along the floor.
     */
    private val sittingUp = sideOn(0.60f, 0.35f to 0.68f, 0.42f to 0.70f, 0.50f to 0.70f, 0.70f to 0.70f, 0.90f to 0.705f)

    // Standing, changed at some joints (MediaPipe indices).
    private fun standingWith(vararg moved: Pair<Int, Pair<Float, Float>>) = Landmarks(1f, Size(100, 100),
        standing.poseLandmarks.mapIndexed { i, l -> moved.toMap()[i]?.let { (x, y) -> l.copy(x = x, y = y) } ?: l },
        null, null, null)
    /**
     * Index 13 is the left elbow, 15 the left wrist, 25 the left knee and 27 the left ankle. The
     * arm goes overhead while the knee and ankle move out to larger x.
     */
    private val leaningLeftArmUp = standingWith(13 to (0.58f to 0.10f), 15 to (0.59f to -0.05f), 25 to (0.58f to 0.72f), 27 to (0.625f to 0.89f))
    /**
     * Lifts the left knee to y 0.42, above the hips at 0.55, with the ankle below it at 0.58.
     */
    private val leftKneeUp = standingWith(25 to (0.56f to 0.42f), 27 to (0.57f to 0.58f))
    /**
     * Brings both wrists up to y 0.27, just under the shoulders at 0.25, while the elbows stay at
     * 0.40.
     */
    private val curling = standingWith(15 to (0.562f to 0.27f), 16 to (0.438f to 0.27f))

    /**
     * The feature id is the assertion message, so a failure names the feature whose measure
     * missed.
     */
    private fun assertMeasures(expected: Float, landmarks: Landmarks, vararg features: FitnessFeature) =
        features.forEach { assertEquals("${it.id}", expected, it.measureFunction(landmarks), 0.05f) }

    @Test
    fun measuresReachTheirEnds() {
        val sided = listOf(Side.LEFT, Side.RIGHT)
        val squatLike = arrayOf(FitnessFeature.Squats, FitnessFeature.SumoSquats) +
            sided.flatMap { listOf(FitnessFeature.Lunges(it), FitnessFeature.SideLunges(it)) }
        // Standing is the rest end, 0, for every feature listed here. SitUps, LegRaises and VUps
        // read 1 there and 0 when lying flat, so their scale runs the other way.
        assertMeasures(0f, standing, *squatLike, FitnessFeature.PushUps, FitnessFeature.JumpingJacks, FitnessFeature.CobraWings,
            FitnessFeature.Plank, FitnessFeature.PlankStraightArm, FitnessFeature.GluteBridge, FitnessFeature.OverheadDumbbellPress,
            FitnessFeature.LateralRaises, FitnessFeature.FrontRaises, FitnessFeature.HipAbductionStanding(Side.LEFT),
            FitnessFeature.BicepCurls, FitnessFeature.BicepCurlsSingleArm(Side.RIGHT))
        assertMeasures(1f, standing, FitnessFeature.SitUps, FitnessFeature.LegRaises, FitnessFeature.VUps)
        assertMeasures(1f, squatting, *squatLike)
        // A squat leaves the overarm reach at 0, so bending the knees alone does not move it.
        assertMeasures(0f, squatting, FitnessFeature.OverarmReachBilateral)
        assertMeasures(1f, star, FitnessFeature.PushUps, FitnessFeature.JumpingJacks, FitnessFeature.OverheadDumbbellPress,
            FitnessFeature.LateralRaises, FitnessFeature.FrontRaises, FitnessFeature.HipAbductionStanding(Side.RIGHT))
        // Lying flat sends Lunges and the bilateral reach and knee raise to 0, while CobraWings
        // reads 1 on the same pose.
        assertMeasures(0f, lyingArmsOverhead, FitnessFeature.SitUps, FitnessFeature.LegRaises, FitnessFeature.VUps,
            FitnessFeature.JumpingJacks, FitnessFeature.Lunges(Side.LEFT), FitnessFeature.OverarmReachBilateral, FitnessFeature.KneeRaisesBilateral)
        assertMeasures(1f, lyingArmsOverhead, FitnessFeature.CobraWings)
        assertMeasures(1f, forearmPlank, FitnessFeature.Plank)
        assertMeasures(0f, forearmPlank, FitnessFeature.PlankStraightArm)
        assertMeasures(1f, straightArmPlank, FitnessFeature.PlankStraightArm)
        assertMeasures(1f, bridge, FitnessFeature.GluteBridge)
        assertMeasures(1f, leaningLeftArmUp, FitnessFeature.OverarmReachBilateral)
        assertMeasures(1f, leftKneeUp, FitnessFeature.KneeRaisesBilateral)
        assertMeasures(1f, curling, FitnessFeature.BicepCurls, FitnessFeature.BicepCurlsSingleArm(Side.LEFT))
    }

    /**
     * measurement defaults to 1, so a check is tried at the far end unless a test passes another
     * value.
     */
    private fun assertFeedback(expected: String?, check: Check, landmarks: Landmarks, measurement: Float = 1f) =
        assertEquals(expected, check(measurement, landmarks)?.displayString)

    @Test
    fun plankCheckReportsKneesThenHipsThenArms() {
        // Each pose fails in one place and gets one message: squatting's knees, pike's hips, and
        // standing's elbows off the floor. plankCheck(true) also wants straight arms, so the
        // forearm plank that passes plankCheck(false) fails it.
        assertFeedback("Straighten knees", Checks.plankCheck(false), squatting)
        assertFeedback("Lower hips", Checks.plankCheck(false), pike)
        assertFeedback("Place elbows on floor", Checks.plankCheck(false), standing)
        assertFeedback("Straighten arms", Checks.plankCheck(true), forearmPlank)
        assertFeedback(null, Checks.plankCheck(false), forearmPlank)
    }

    @Test
    fun floorChecksAskForTheirJoints() {
        // Leg raises and V-ups both ask for straight knees on the bent-leg pose. The glute bridge
        // instead asks for bent knees on the flat-lying pose.
        assertFeedback("Straighten knees", Checks.legRaisesCheck(), legsUpBentKnees)
        assertFeedback("Lower hips", Checks.legRaisesCheck(), sittingUp)
        assertFeedback(null, Checks.legRaisesCheck(), lyingArmsOverhead)
        assertFeedback("Bend knees", Checks.gluteBridgeCheck(), lyingArmsOverhead)
        assertFeedback(null, Checks.gluteBridgeCheck(), bridge)
        assertFeedback("Straighten knees", Checks.vUpsCheck(), legsUpBentKnees)
        assertFeedback(null, Checks.vUpsCheck(), lyingArmsOverhead)
    }

    @Test
    fun standingChecksAskForTheirJoints() {
        // Sumo squat feedback is required, where the squat lean feedback below is not.
        val sumo = Checks.sumoSquatCheck()(1f, squatting)!!
        assertEquals("Move legs apart" to true, sumo.displayString to sumo.isRequired)
        // The same squat at measurement 0.5 gives no feedback, so this check speaks only at some
        // measurements.
        assertFeedback(null, Checks.sumoSquatCheck(), squatting, measurement = 0.5f)
        assertFeedback(null, Checks.sumoSquatCheck(), star)
        assertFeedback("Move arms apart", Checks.lateralRaiseCheck(), star)
        assertFeedback(null, Checks.lateralRaiseCheck(), star, measurement = 0.5f)
        // Moving only the left wrist out to x 0.75 at shoulder height brings Move arms forward.
        // Plain standing passes.
        assertFeedback("Move arms forward", Checks.frontRaiseCheck(), standingWith(15 to (0.75f to 0.25f)))
        assertFeedback(null, Checks.frontRaiseCheck(), standing)
        assertFeedback("Lower arms", Checks.bicepCurlsCheck(), star)
        assertFeedback(null, Checks.bicepCurlsCheck(), curling)
    }

    @Test
    fun checksThatAskTheBodyPoseModel() {
        // bodyPoseClassifier is a field shared on Checks. Each part sets a fresh classifier before
        // using the checks that read it, and the test sets it back to null at the end.
        Checks.bodyPoseClassifier = BodyPoseClassifier(RuntimeEnvironment.getApplication())
        // Sets z to 0.1 on indices 25 and 26, the knees, and leaves every other landmark of the
        // squatting pose as it is.
        val kneesBehind = lms(Poses.squatting()) { i, l -> if (i == 25 || i == 26) l.copy(z = 0.1f) else l }
        val lean = Checks.squatsBackCheck()(1f, kneesBehind)!!
        assertEquals("Lean upperbody back" to false, lean.displayString to lean.isRequired)
        // At measurement 0.5, or with the unchanged squat, the lean check stays silent.
        assertFeedback(null, Checks.squatsBackCheck(), kneesBehind, measurement = 0.5f)
        assertFeedback(null, Checks.squatsBackCheck(), squatting)

        Checks.bodyPoseClassifier = BodyPoseClassifier(RuntimeEnvironment.getApplication())
        // Shoulders, hips and ankles nearly coincide, but the knees sit at x 0.49 (left) and 0.56
        // (right). The check names the right knee.
        val sideOnKneeForward = lms(Poses.pose(nose = 0.46f to 0.15f, shoulders = (0.505f to 0.25f) to (0.495f to 0.25f),
            elbows = (0.51f to 0.37f) to (0.50f to 0.37f), wrists = (0.50f to 0.48f) to (0.49f to 0.48f),
            hips = (0.505f to 0.50f) to (0.495f to 0.50f), knees = (0.49f to 0.67f) to (0.56f to 0.67f),
            ankles = (0.505f to 0.84f) to (0.495f to 0.84f), toes = -0.04f))
        assertFeedback("Move User Right knee back", Checks.lungesCheck(), sideOnKneeForward)
        Checks.bodyPoseClassifier = null
    }

    /**
     * Sets presence to 0 on the given indices of the standing pose and keeps the rest.
     */
    private fun hidden(vararg joints: Int) = lms(Poses.standing()) { i, l -> if (i in joints) l.copy(presence = 0f) else l }

    @Test
    fun visibilityChecksNameWhatIsOutOfView() {
        val body = Checks.isBodyFullyVisible()
        assertFeedback(null, body, hidden())
        // Hiding a shoulder and an ankle (11, 27) names the whole body. Both shoulders name the
        // upper body and both ankles the lower body. A single elbow or knee names that arm or leg,
        // with odd indices on the left.
        assertFeedback("Move wholebody into view", body, hidden(11, 27))
        assertFeedback("Move upperbody into view", body, hidden(11, 12))
        assertFeedback("Move left arm into view", body, hidden(13))
        assertFeedback("Move right arm into view", body, hidden(14))
        assertFeedback("Move lowerbody into view", body, hidden(27, 28))
        assertFeedback("Move left leg into view", body, hidden(25))
        assertFeedback("Move right leg into view", body, hidden(26))

        val upper = Checks.isUpperFullyVisible()
        // The upper-body check ignores hidden ankles. It names an arm when index 19 or 20 is
        // hidden, which are not the elbows.
        assertFeedback(null, upper, hidden(27, 28))
        assertFeedback("Move upperbody into view", upper, hidden(11, 12))
        assertFeedback("Move left arm into view", upper, hidden(19))
        assertFeedback("Move right arm into view", upper, hidden(20))
    }
}
