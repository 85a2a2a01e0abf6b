/*
 * Pins the display strings, ids, titles, parsers and equality rules of the SDK's small types. It
 * also checks how a Style picks a colour from its bands and how MeasuringArc derives its angles.
 * Each test builds values directly and compares them with literal expectations, so a change to any
 * string or rule shows up here.
 */
package ai.belvitec.core

import android.graphics.Color
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Display strings, parsing, equality and the small rules under the features. */
@RunWith(RobolectricTestRunner::class)
class SmallRulesTest {

    @Test
    fun poseFeedbackDisplayStrings() {
        // Body, Joint and Group feedback each format differently. A Joint reads User with a
        // capitalised side, a Group a lowercase side and part, and the boolean never shows in the
        // string.
        assertEquals("Stand up", PoseFeedback.Body(BodyFeedback.STAND_FACING_OR_SIDE, true).displayString)
        assertEquals("Lower User Left wrist", PoseFeedback.Joint(PoseFeedback.ActionChange.LOWER,
            Landmarks.Body.Wrist(Side.LEFT), null, true).displayString)
        assertEquals("Move left arm into view", PoseFeedback.Group(PoseFeedback.ActionChange.MOVE,
            Landmarks.Group.Arm(Side.LEFT), PoseFeedback.DirectionChange.INTO_VIEW, false).displayString)
    }

    @Test
    fun featureStringsRestylingAndEquality() {
        val arms = Landmarks.Group.Arms()
        val knee = Feature.RangeOfMotion(RangeOfMotion.Knee(Side.LEFT, true))
        assertEquals(listOf("Arms", "All Points", "", "Left Knee Clockwise Range of Motion", "WholeBody Inside Box", "Squats"),
            listOf(Feature.Overlay(arms), Feature.ShowPoints(), Feature.MeasureAngleBody(Landmarks.Body.Nose(),
                Landmarks.Body.Nose(), null, true), knee,
                Feature.Inside(RelativeEdgeInsets(0f, 0f, 0f, 0f), Landmarks.Group.WholeBody()),
                Feature.Fitness(FitnessFeature.Squats)).map { it.displayString() })

        val red = Style(color = Color.valueOf(Color.RED))
        val restyled = knee.restyled(red)
        // The restyled copy keeps the new style yet still equals knee, so style takes no part in
        // RangeOfMotion equality.
        assertTrue(restyled is Feature.RangeOfMotion && restyled == knee && restyled.style == red)
        assertEquals(Feature.Overlay(arms), Feature.Overlay(arms))
        // Two separate Arms() instances do not give equal Overlays. The same instance does.
        assertNotEquals(Feature.Overlay(arms), Feature.Overlay(Landmarks.Group.Arms()))
        // Fitness features holding Lunges compare by side, so two left lunges are equal and left
        // and right are not.
        assertEquals(Feature.Fitness(FitnessFeature.Lunges(Side.LEFT)), Feature.Fitness(FitnessFeature.Lunges(Side.LEFT)))
        assertNotEquals(Feature.Fitness(FitnessFeature.Lunges(Side.LEFT)), Feature.Fitness(FitnessFeature.Lunges(Side.RIGHT)))
    }

    @Test
    fun fitnessFeatureIdsAndTitles() {
        val features = listOf(FitnessFeature.PushUps, FitnessFeature.Lunges(Side.LEFT), FitnessFeature.Plank,
            FitnessFeature.HipAbductionStanding(Side.RIGHT), FitnessFeature.BicepCurlsSingleArm(Side.LEFT))
        // Sided ids start with the side in lowercase. The titles differ in case: Left Leg Lunges
        // is capitalised, the hip abduction and curl titles keep a lowercase side, and plank's
        // title adds Timer.
        assertEquals(listOf("pushups", "leftLegLunges", "plank", "rightHipAbductionStanding", "leftBicepCurls"), features.map { it.id })
        assertEquals(listOf("Push Ups", "Left Leg Lunges", "Plank Timer", "right Hip Abduction Standing", "left Bicep Curls"),
            features.map { it.displayTitle })
    }

    @Test
    fun rangeOfMotionTitlesAndAliases() {
        val shoulder = RangeOfMotion.Shoulder(Side.LEFT, true)
        // The short title drops both side and direction, and the long one adds them back.
        assertEquals("Shoulder" to "Left Shoulder Clockwise", shoulder.shortDisplayTitle to shoulder.longDisplayTitle)
        assertEquals("Neck Anticlockwise", RangeOfMotion.Neck(false).longDisplayTitle)
        assertEquals(RangeOfMotion.Knee(Side.LEFT, true), RangeOfMotion.Knee(Side.LEFT, true))
        assertNotEquals(RangeOfMotion.Knee(Side.LEFT, true), RangeOfMotion.Hip(Side.LEFT, true))

        // The knee alias measures at the knee between hip and ankle, keeping the direction it was
        // given.
        val knee = RangeOfMotion.Knee(Side.RIGHT, false).aliasFeature(Style()) as Feature.MeasureAngleBody
        assertEquals(listOf("RightKnee", "RightHip", "RightAnkle", "false"),
            listOf(knee.origin, knee.p1, knee.p2, knee.clockwiseDirection).map { it.toString() })
        val back = RangeOfMotion.Back(true).aliasFeature(Style()) as Feature.MeasureAngleBody
        // The back alias measures at MidHip towards MidShoulder and has no p2.
        assertEquals(listOf("MidHip", "MidShoulder", "null"), listOf(back.origin, back.p1, back.p2).map { it.toString() })
        val neck = RangeOfMotion.Neck(true).aliasFeature(Style()) as Feature.MeasureAngleFace
        // The neck alias is a face angle, from chin to forehead.
        assertEquals(Landmarks.Face.USER_FACE_CHIN to Landmarks.Face.USER_FACE_FOREHEAD, neck.origin to neck.p1)
    }

    @Test
    fun landmarkNamesParseAndGroupsListTheirJoints() {
        // Body.parse is a member of Body, so it is reached through an instance.
        val knee = Landmarks.Body.Nose().parse("leftKnee")!!
        // parse takes lowerCamel names and returns the joint whose toString is UpperCamel.
        // mouthRight yields RightMouth, and MidHip yields null.
        assertEquals("LeftKnee" to 25, knee.toString() to knee.mediaPipeArrayIndex)
        assertEquals("RightMouth", knee.parse("mouthRight").toString())
        assertNull(knee.parse("MidHip"))
        assertEquals(Landmarks.Face.USER_FACE_CHIN, Landmarks.Face.parse("userFaceChin"))
        assertNull(Landmarks.Face.parse("userFaceNose"))
        // Hand.parse matches only the exact upper-case name, so thumb_tip fails.
        // HandGroup.parse(null) gives NONE.
        assertEquals(Landmarks.Hand.THUMB_TIP, Landmarks.Hand.parse("THUMB_TIP"))
        assertNull(Landmarks.Hand.parse("thumb_tip"))
        assertEquals(listOf(Landmarks.HandGroup.FINGERS, Landmarks.HandGroup.NONE),
            listOf(Landmarks.HandGroup.parse("fingers"), Landmarks.HandGroup.parse(null)))
        // Each of FINGERS' chains is the matching HAND chain without its first joint.
        assertEquals(Landmarks.HandGroup.HAND.toJoints().map { it.drop(1) }, Landmarks.HandGroup.FINGERS.toJoints())

        // An arm is the chain index finger, elbow, shoulder, followed by the shoulder-to-hip link.
        assertEquals("[[LeftIndex, LeftElbow, LeftShoulder], [LeftShoulder, LeftHip]]",
            Landmarks.Group.toJoints(Landmarks.Group.Arm(Side.LEFT)).toString())
        // WholeBody's chains are UpperBody's followed by LowerBody's, in that order.
        assertEquals((Landmarks.Group.UpperBody().toJoints() + Landmarks.Group.LowerBody().toJoints()).toString(),
            Landmarks.Group.WholeBody().toJoints().toString())
        assertTrue(Landmarks.Group.None().toJoints().isEmpty())
        // Only the two wrist chains have three joints, and each starts at the wrist.
        assertEquals(listOf("LeftWrist", "RightWrist"),
            Landmarks.Group.ToWristsUpperBody().toJoints().filter { it.size == 3 }.map { it.first().toString() })
    }

    @Test
    fun styleColorTakesTheLastMatchingBand() {
        val red = Color.valueOf(Color.RED)
        val green = Color.valueOf(Color.GREEN)
        val blue = Color.valueOf(Color.BLUE)
        val style = Style(color = red, conditionalColors = listOf(
            Style.ConditionalColor(0.5f, 1f, green), Style.ConditionalColor(0.9f, null, blue), Style.ConditionalColor(null, null, red)))
        // At 1 both green and blue bands hold, and the later blue wins. The band with no bounds
        // changes nothing in these four results. 0.4, below every bounded band, gets the base red.
        assertEquals(listOf(red, green, green, blue), listOf(0.4f, 0.5f, 0.89f, 1f).map { style.getColor(it) })
        val inside = Feature.Inside(RelativeEdgeInsets(0f, 0f, 0f, 0f), Landmarks.Group.WholeBody()).style
        // Inside's default style turns from red at 0.99 to green at 1.
        assertEquals(listOf(red, Color.valueOf(Color.GREEN)), listOf(0.99f, 1f).map { inside.getColor(it) })
    }

    @Test
    fun measuringArcAngles() {
        // y grows downward: p1 to the right and p2 below is a 270 degree arc, swept the other way.
        val arc = MeasuringArc(PointF(0f, 0f), PointF(10f, 0f), PointF(0f, 20f), isFrontCamera = false)
        // startAngle is p1's direction, 0 for straight right. p2 points at 90 degrees, and delta
        // is 90 - 360 = -270. displayAngle is its size.
        assertEquals(listOf(-270f, 270f, 0f, 6f), listOf(arc.delta, arc.displayAngle, arc.startAngle, arc.arcRadius))
        assertEquals("270°", arc.valueDisplayText)
        val upToLeft = MeasuringArc(PointF(0f, 0f), PointF(0f, -10f), PointF(-10f, 0f), isFrontCamera = false,
            cappedAt = 90f, cappedFormat = "%.0f° max")
        // p1 straight up gives startAngle 270 and p2 straight left gives 180, so delta is 180 -
        // 270 = -90.
        assertEquals(listOf(-90f, 270f), listOf(upToLeft.delta, upToLeft.startAngle))
        // With delta's size at cappedAt 90, the text uses cappedFormat.
        assertEquals("90° max", upToLeft.valueDisplayText)
    }
}
