/*
 * Scores how far one frame's body pose has moved through a given exercise, with one method per
 * exercise. Each method looks up the joints it needs with Landmarks.landmarkForBody. It turns them
 * into angles through PoseFunctions, or into vertical gaps from cameraAspectY, and maps the result
 * linearly onto a score that is usually clamped to 0..1. Some methods return 0 straight away when
 * Landmarks.bodyHorizontalOrVertical reports an orientation they do not handle. The object keeps
 * no state, so the methods can be called in any order and on any frame.
 */
package ai.belvitec.core

import ai.belvitec.core.Landmarks.Body
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min

object Measures {

     /**
      * Averages a leg-spread part and an arm-raise part. The leg part is the knee-midHip-knee
      * angle minus 30, divided by 15, so 30° gives 0 and 45° gives 1. The shoulder part sums the
      * two elbow-shoulder-hip angles and divides by 180, so 90° per arm gives 1. Example: legs at
      * 45° and shoulders at 90° each give (1 + 1) / 2 = 1. Legs at 30° and shoulders at 20° each
      * give (0 + 0.22) / 2 ≈ 0.11.
      */
     fun jumpingJacksMeasure(landmarks: Landmarks): Float {
         // A frame classed as horizontal scores 0 before any landmark is read.
         if (landmarks.bodyHorizontalOrVertical == BodyPosition.HORIZONTAL) return 0f

         val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
         val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
         val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))
         val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))

         val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
         val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
         val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))
         val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))

         val midHip = landmarks.landmarkForBody(Body.MidHip())

         val legsAngle = PoseFunctions.angleBetweenPoints(leftKnee, midHip, rightKnee)
         val angleMeasure = (legsAngle - 30) / 15
         val leftShoulderAngle = PoseFunctions.angleBetweenPoints(leftElbow, leftShoulder, leftHip)
         val rightShoulderAngle = PoseFunctions.angleBetweenPoints(rightElbow, rightShoulder, rightHip)

         val shoulderMeasure = (leftShoulderAngle + rightShoulderAngle) / 180

         var measure = (angleMeasure + shoulderMeasure) / 2

         // Only the average is clamped, not each part, so one large part can make up for the
         // other. Legs at 75° give a leg part of 3, and even with arms at 0° the average is 1.5,
         // which clamps to 1.
         measure = Math.min(Math.max(measure, 0f), 1f)

         return measure;
     }

     /**
      * Compares the knee-to-hip vertical gaps, summed over both legs, with the summed
      * ankle-to-knee gaps; the score rises as the first shrinks relative to the second. Unlike the
      * lunge variants, this method makes no orientation check.
      */
     fun squatMeasure(landmarks: Landmarks): Float {
         val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
         val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))
         val leftAnkle = landmarks.landmarkForBody(Body.Ankle(Side.LEFT))

         val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
         val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))
         val rightAnkle = landmarks.landmarkForBody(Body.Ankle(Side.RIGHT))

         val fullSquatMeasure = 1f

         // If knees are above hips
         if (leftKnee.cameraAspectY < leftHip.cameraAspectY || rightKnee.cameraAspectY < rightHip.cameraAspectY) return fullSquatMeasure;

         // A smaller cameraAspectY counts as higher, as the early return above shows. Both gaps
         // use abs, so they stay non-negative whichever way each leg is placed.
         val distanceBetweenKneesAndHips = abs(leftKnee.cameraAspectY - leftHip.cameraAspectY) +
                 abs(rightKnee.cameraAspectY - rightHip.cameraAspectY)

         val distanceBetweenAnklesAndKnees = abs(leftAnkle.cameraAspectY - leftKnee.cameraAspectY) +
                 abs(rightAnkle.cameraAspectY - rightKnee.cameraAspectY);

         // This equals 2 × (1 − kneeHip / ankleKnee). Example: kneeHip 0.3 against ankleKnee 0.4
         // gives 2 × 0.1 / 0.4 = 0.5. A kneeHip of 0.2 or less against 0.4 reaches 1 after
         // clamping. Equal gaps give 0, and a kneeHip gap larger than ankleKnee goes negative and
         // clamps to 0.
         var measure = (2 * (distanceBetweenAnklesAndKnees - distanceBetweenKneesAndHips))/distanceBetweenAnklesAndKnees

         measure = Math.min(Math.max(measure, 0f), 1f)

         return measure;
     }

     /**
      * Uses the same formula as squatMeasure, but for the left leg alone, and returns 0 for a
      * horizontal body. Example: hip 0.50, knee 0.60 and ankle 0.90 give gaps of 0.10 and 0.30, so
      * 2 × 0.20 / 0.30 ≈ 1.33, which clamps to 1.
      */
     fun leftLegLungesMeasure(landmarks: Landmarks): Float {
         if (landmarks.bodyHorizontalOrVertical == BodyPosition.HORIZONTAL) return 0f

         val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
         val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))
         val leftAnkle = landmarks.landmarkForBody(Body.Ankle(Side.LEFT))

         val fullSquatMeasure = 1f

         // If knee is above hip
         if (leftKnee.cameraAspectY < leftHip.cameraAspectY) return fullSquatMeasure;

         val distanceBetweenKneesAndHips = abs(leftKnee.cameraAspectY - leftHip.cameraAspectY)
         val distanceBetweenAnklesAndKnees = abs(leftAnkle.cameraAspectY - leftKnee.cameraAspectY);

         var measure = (2 * (distanceBetweenAnklesAndKnees - distanceBetweenKneesAndHips))/distanceBetweenAnklesAndKnees

         measure = Math.min(Math.max(measure, 0f), 1f)

         return measure;
     }

     /**
      * Mirror of leftLegLungesMeasure that reads only the right hip, knee and ankle, with the same
      * early returns and the same formula.
      */
     fun rightLegLungesMeasure(landmarks: Landmarks): Float {
         if (landmarks.bodyHorizontalOrVertical == BodyPosition.HORIZONTAL) return 0f

         val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
         val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))
         val rightAnkle = landmarks.landmarkForBody(Body.Ankle(Side.RIGHT))

         val fullSquatMeasure = 1f

         // If knee is above hip
         if (rightKnee.cameraAspectY < rightHip.cameraAspectY) return fullSquatMeasure;

         val distanceBetweenKneesAndHips = abs(rightKnee.cameraAspectY - rightHip.cameraAspectY)
         val distanceBetweenAnklesAndKnees = abs(rightAnkle.cameraAspectY - rightKnee.cameraAspectY);

         var measure = (2 * (distanceBetweenAnklesAndKnees - distanceBetweenKneesAndHips))/distanceBetweenAnklesAndKnees

         measure = Math.min(Math.max(measure, 0f), 1f)

         return measure;
     }

     /**
      * Scores how far the left knee bends. Knee angles of 120° or less give 1, angles of 180° or
      * more give 0, and angles between fall linearly, so 150° gives 1 − 30/60 = 0.5. The angle is
      * clamped before the subtraction, so the result needs no second clamp.
      */
     fun sideLungesLeftMeasure(landmarks: Landmarks): Float {
         val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))
         val leftAnkle = landmarks.landmarkForBody(Body.Ankle(Side.LEFT))
         val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))

         val kneeAngle = PoseFunctions.angleBetweenPoints(leftHip, leftKnee, leftAnkle)

         return 1f - (min(max(kneeAngle, 120f), 180f) - 120f) / 60f
     }

    /**
     * Right-side counterpart of sideLungesLeftMeasure with the same 120..180° band; neither side
     * checks body orientation.
     */
    fun sideLungesRightMeasure(landmarks: Landmarks): Float {
        val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
        val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))
        val rightAnkle = landmarks.landmarkForBody(Body.Ankle(Side.RIGHT))

        val kneeAngle = PoseFunctions.angleBetweenPoints(rightHip, rightKnee, rightAnkle)

        return 1f - (min(max(kneeAngle, 120f), 180f) - 120f) / 60f
    }

     /**
      * Reads one shoulder and one hip, on the side Landmarks.closestSide picks. A shoulder lower
      * than the hip (larger cameraAspectY) scores 0. Otherwise the shoulderHipHorizonAngle result
      * is clamped to 0..15 and divided by 15, so 7.5 gives 0.5 and any value from 15 up gives 1.
      */
     fun sitUpsMeasure(landmarks: Landmarks): Float {
         val side = landmarks.closestSide;
         val shoulder = landmarks.landmarkForBody(Body.Shoulder(side))
         val hip = landmarks.landmarkForBody(Body.Hip(side))

         if (shoulder.cameraAspectY > hip.cameraAspectY) return 0f
         val angle = PoseFunctions.shoulderHipHorizonAngle(shoulder, hip)

         return min(max(angle, 0f), 15f) / 15f
     }

     /**
      * Runs only when the body is not classed as vertical. The score is the wrist-to-hip distance
      * over twice the shoulder-to-hip distance on the closest side. With shoulder-hip 0.2 and
      * wrist-hip 0.3 that is 0.3 / 0.4 = 0.75. A wrist-hip distance of twice the shoulder-hip
      * distance or more clamps to 1.
      */
     fun cobraWingsMeasure(landmarks: Landmarks): Float {
         if (landmarks.bodyHorizontalOrVertical == BodyPosition.VERTICAL) return 0f

         val side = landmarks.closestSide;
         val shoulder = landmarks.landmarkForBody(Body.Shoulder(side))
         val hip = landmarks.landmarkForBody(Body.Hip(side))
         val wrist = landmarks.landmarkForBody(Body.Wrist(side))

         var measure = wrist.xyDistance(hip) / (2 * shoulder.xyDistance(hip))
         measure = min(max(measure, 0f), 1f)

         return measure
     }

     /**
      * Needs both arms, and returns 1 at once when either elbow is higher than its shoulder.
      * Otherwise the two wrist-elbow-shoulder angles are summed and mapped so that a total of 180°
      * gives 1 and 360° gives 0. Example: 135° per arm gives 1 − 90/180 = 0.5.
      */
     fun pushUpMeasure(landmarks: Landmarks): Float {
         val leftWrist = landmarks.landmarkForBody(Body.Wrist(Side.LEFT))
         val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
         val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))

         val rightWrist = landmarks.landmarkForBody(Body.Wrist(Side.RIGHT))
         val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
         val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))

         val emptyPushupMeasure = 1f

         // If elbows are above shoulders
         if (leftElbow.cameraAspectY < leftShoulder.cameraAspectY || rightElbow.cameraAspectY < rightShoulder.cameraAspectY)
             return emptyPushupMeasure;

         val leftAngle = PoseFunctions.angleBetweenPoints(leftWrist, leftElbow, leftShoulder);
         val rightAngle = PoseFunctions.angleBetweenPoints(rightWrist, rightElbow, rightShoulder);

         var measure = 1f - ((leftAngle + rightAngle) - 180f) / 180f

         measure = Math.min(Math.max(measure, 0f), 1f)

         return measure;
     }

     //check knee-hip-shoulder-elbow angles
     // straightArm: true if plank with straight arms, false if plank on elbows
     fun plankMeasure(landmarks: Landmarks, straightArm: Boolean): Float {
         // All four angles use the side Landmarks.closestSide picks, so the limbs on the other
         // side never affect the result.
         val side = landmarks.closestSide
         val shoulder = landmarks.landmarkForBody(Body.Shoulder(side))
         val hip = landmarks.landmarkForBody(Body.Hip(side))
         val wrist = landmarks.landmarkForBody(Body.Wrist(side))
         val knee = landmarks.landmarkForBody(Body.Knee(side))
         val ankle = landmarks.landmarkForBody(Body.Ankle(side))
         val elbow = landmarks.landmarkForBody(Body.Elbow(side))

         val kneeAngle = PoseFunctions.angleBetweenPoints(ankle, knee, hip)
         val hipAngle = PoseFunctions.angleBetweenPoints(knee, hip, shoulder)
         val shoulderAngle = PoseFunctions.angleBetweenPoints(hip, shoulder, elbow)
         val elbowAngle = PoseFunctions.angleBetweenPoints(shoulder, elbow, wrist)

         // If any of the angles are out of range, not in the Plank pose
         var isInPose = true
         // Every bound is exclusive, so an angle of exactly 145 or 200 fails. The knee and hip
         // must lie between 145 and 200, the shoulder between 60 and 110, and one failing angle
         // makes the result 0.
         isInPose = kneeAngle < 200 && kneeAngle > 145
         isInPose = isInPose && hipAngle < 200 && hipAngle > 145
         isInPose = isInPose && shoulderAngle < 110 && shoulderAngle > 60
         // The elbow band depends on the flag: 145..200 for straight arms and 60..110 for a plank
         // on the elbows, so the same pose can pass for one flag and fail for the other.
         if (straightArm) {
             isInPose = isInPose && elbowAngle < 200 && elbowAngle > 145
         } else {
             isInPose = isInPose && elbowAngle < 110 && elbowAngle > 60
         }

         // Unlike the graded measures here, the result is binary: callers get only 0 or 1.
         if (isInPose) return 1f;
         else return 0f;
     }

     /**
      * Works on the closest side only. The knee's x position relative to the hip decides an early
      * return of 1: on the left side when the knee's x is larger than the hip's, and on the other
      * side when it is smaller.
      */
     fun legRaisesMeasure(landmarks: Landmarks): Float {
         val side = landmarks.closestSide
         val hip = landmarks.landmarkForBody(Body.Hip(side))
         val knee = landmarks.landmarkForBody(Body.Knee(side))
         if (side == Side.LEFT && knee.x > hip.x) return 1f
         else if (side != Side.LEFT && knee.x < hip.x) return 1f

         // The hip angle is asin of the vertical gap over the knee-hip distance, converted from
         // radians to degrees. Example: a gap of 0.1 over a distance of 0.2 gives asin(0.5) = 30°,
         // so the result is 30/90 ≈ 0.33. A gap equal to the distance gives asin(1) = 90° and a
         // result of 1.
         val sinAlpha = abs(knee.cameraAspectY - hip.cameraAspectY) / knee.xyDistance(hip)
         var hipAngle = ((asin(sinAlpha) * (180f)) / PI).toFloat()
         return min(max(hipAngle, 0f), 90f) / 90f;
     }



    // Compares the hip height above the ankle with half the knee-to-ankle height
    fun gluteBridgeMeasure(landmarks: Landmarks): Float {
        // An upright body scores 0 before any joint is read.
        if (landmarks.bodyHorizontalOrVertical == BodyPosition.VERTICAL) return 0f

        val side = landmarks.closestSide
        val hip = landmarks.landmarkForBody(Body.Hip(side))
        val knee = landmarks.landmarkForBody(Body.Knee(side))
        val ankle = landmarks.landmarkForBody(Body.Ankle(side))

        val distanceBetweenKneeAnkle = abs(knee.cameraAspectY - ankle.cameraAspectY)
        val distanceBetweenHipAnkle = abs(ankle.cameraAspectY - hip.cameraAspectY);

        // This simplifies to 2 × hipAnkle / kneeAnkle. Example: kneeAnkle 0.2 and hipAnkle 0.05
        // give 1 − (0.1 − 0.05) / 0.1 = 0.5. A hip-ankle gap of at least half the knee-ankle gap
        // reaches 1 after clamping, and a hip level with the ankle gives 0.
        var measure =
            1 -
            (0.5f * distanceBetweenKneeAnkle - distanceBetweenHipAnkle) /
                    (0.5f * distanceBetweenKneeAnkle);

        measure = Math.min(Math.max(measure, 0f), 1f)

        return measure;
    }

    /**
     * Adds two angles from the closest side, one for the knee-hip segment and one for the
     * shoulder-hip segment. Each angle is asin of the vertical gap over the distance, converted to
     * degrees. The sum is clamped to 0..90 and divided by 90, so 30° plus 30° gives 60/90 ≈ 0.67,
     * and any total of 90° or more gives 1.
     */
    fun vUpsMeasure(landmarks: Landmarks): Float {
        val side = landmarks.closestSide
        val shoulder = landmarks.landmarkForBody(Body.Shoulder(side))
        val hip = landmarks.landmarkForBody(Body.Hip(side))
        val knee = landmarks.landmarkForBody(Body.Knee(side))

        val sinHips = abs(knee.cameraAspectY - hip.cameraAspectY) / knee.xyDistance(hip)
        var hipAngle = ((asin(sinHips) * (180f)) / PI).toFloat()

        val sinBack = abs(shoulder.cameraAspectY - hip.cameraAspectY) / shoulder.xyDistance(hip)
        var backAngle = ((asin(sinBack) * (180f)) / PI).toFloat()

        return min(max(hipAngle + backAngle, 0f), 90f) / 90f;
    }

    /**
     * Sums the two hip-shoulder-elbow angles and maps a total of 180° to 0 and 360° to 1. So 135°
     * per arm gives (270 − 180)/180 = 0.5, and arms at 90° each or lower give 0.
     */
    fun overheadDumbbellPressMeasure(landmarks: Landmarks): Float {
            val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
            val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
            val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))

            val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
            val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
            val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))

            // Angle between hips between shoulders and elbow
            val lShoulderAngle = PoseFunctions.angleBetweenPoints(leftHip, leftShoulder, leftElbow)
            val rShoulderAngle = PoseFunctions.angleBetweenPoints(rightHip, rightShoulder, rightElbow)

            var measure = (lShoulderAngle + rShoulderAngle - 180f) / 180f;

             measure = Math.min(Math.max(measure, 0f), 1f)

            return measure;
        }


    /**
     * Reads the same shoulder angles as overheadDumbbellPressMeasure but uses a lower band. A sum
     * of 120° (60° per arm) already gives 0.5, and 90° per arm gives 1.
     */
    fun lateralRaiseMeasure(landmarks: Landmarks): Float {
        val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
        val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
        val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))

        val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
        val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
        val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))

        // Angle between hips between shoulders and elbow
        val lShoulderAngle = PoseFunctions.angleBetweenPoints(leftHip, leftShoulder, leftElbow)
        val rShoulderAngle = PoseFunctions.angleBetweenPoints(rightHip, rightShoulder, rightElbow)

        // Maps the summed shoulder angles from 60..180 onto 0..1
        var measure = (lShoulderAngle + rShoulderAngle - 60f) / 120f;

        measure = Math.min(Math.max(measure, 0f), 1f)

        return measure;
    }

    /**
     * Same inputs again with an 80..180 band: 40° per arm gives 0, 65° per arm gives (130 −
     * 80)/100 = 0.5, and 90° per arm gives 1. The three raise measures differ only in these two
     * constants.
     */
    fun frontRaiseMeasure(landmarks: Landmarks): Float {
        val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
        val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
        val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))

        val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
        val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
        val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))

        // Angle between hips between shoulders and elbow
        val lShoulderAngle = PoseFunctions.angleBetweenPoints(leftHip, leftShoulder, leftElbow)
        val rShoulderAngle = PoseFunctions.angleBetweenPoints(rightHip, rightShoulder, rightElbow)

        // Maps the summed shoulder angles from 80..180 onto 0..1
        var measure = (lShoulderAngle + rShoulderAngle - 80f) / 100f;

        measure = Math.min(Math.max(measure, 0f), 1f)

        return measure;
    }

    // Maps the angle between the 2 knees at the mid-hips point from 30..90 degrees onto 0..1
    fun hipAbductionStandingMeasure(landmarks: Landmarks): Float {
        // Reads only the knees and MidHip, with no orientation check. The jumping-jack leg part
        // starts at the same 30°, but this method spans 60°, so 60° here gives 0.5.
        val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))
        val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))
        val midHips = landmarks.landmarkForBody(Body.MidHip())

        val angle = PoseFunctions.angleBetweenPoints(leftKnee, midHips, rightKnee)

        var measure = (angle -30f) / 60f;

        measure = Math.min(Math.max(measure, 0f), 1f)

        return measure;
    }

    // Progress of the overarm reach: right arm raised up to 0.5, left arm raised up to 1,
    // 0.1 in the centre position and 0.05 otherwise while standing
    fun overarmReachBilateralMeasure(landmarks: Landmarks): Float {
        // A horizontal body scores 0, and so does a frame that fails the standing check below, so
        // the 0.1 and 0.05 fallbacks are reached only while standing.
        if (landmarks.bodyHorizontalOrVertical == BodyPosition.HORIZONTAL) return 0f

        val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
        val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
        val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))
        val leftWrist = landmarks.landmarkForBody(Body.Wrist(Side.LEFT))

        val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
        val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
        val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))
        val rightWrist = landmarks.landmarkForBody(Body.Wrist(Side.RIGHT))

        val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))
        val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))
        val leftAnkle = landmarks.landmarkForBody(Body.Ankle(Side.LEFT))
        val rightAnkle = landmarks.landmarkForBody(Body.Ankle(Side.RIGHT))

        // Angles at the elbows
        val leftElbowAngle = PoseFunctions.angleBetweenPoints(leftWrist, leftElbow, leftShoulder)
        val rightElbowAngle = PoseFunctions.angleBetweenPoints(rightWrist, rightElbow, rightShoulder)

        // Angles at the shoulders
        val leftShoulderAngle = PoseFunctions.angleBetweenPoints(leftElbow, leftShoulder, leftHip)
        val rightShoulderAngle = PoseFunctions.angleBetweenPoints(rightElbow, rightShoulder, rightHip)

        // Angles at the knees
        val leftKneeAngle = PoseFunctions.angleBetweenPoints(leftAnkle, leftKnee, leftHip)
        val rightKneeAngle = PoseFunctions.angleBetweenPoints(rightAnkle, rightKnee, rightHip)

        val leftHipAngle = PoseFunctions.angleBetweenPoints(leftKnee, leftHip, leftShoulder)
        val rightHipAngle = PoseFunctions.angleBetweenPoints(rightKnee, rightHip, rightShoulder)

        //Check the person is standing
        val isStanding = leftKneeAngle > 160 && leftKneeAngle < 200 &&
                         rightKneeAngle > 160 && rightKneeAngle < 200

        // Both knee angles must lie strictly between 160 and 200, or the frame scores 0.
        if (!isStanding) return 0f

        // Check if in centre pose
        val isCenterPosition = leftElbowAngle > 70 && leftElbowAngle < 200 &&
                               rightElbowAngle > 70 && rightElbowAngle < 200 &&
                               leftShoulderAngle > 0 && leftShoulderAngle < 90 &&
                               rightShoulderAngle > 0 && rightShoulderAngle < 90

        //check arm high state
        val isRightArmRaising = leftElbowAngle > 60 && leftElbowAngle < 180 &&
                                rightElbowAngle > 100 && rightElbowAngle < 220 &&
                                leftShoulderAngle > 20 && leftShoulderAngle < 90 &&
                                rightShoulderAngle > 60 && rightShoulderAngle < 180


        // Right leaning differs from right raising in two ways: it needs a right-shoulder angle in
        // 140..220, and at least one hip angle over 170. The left leaning check below instead
        // needs a hip angle under 170.
        val isRightArmLeaning = leftElbowAngle > 60 && leftElbowAngle < 180 &&
                                rightElbowAngle > 100 && rightElbowAngle < 220 &&
                                leftShoulderAngle > 5 && leftShoulderAngle < 80 &&
                                rightShoulderAngle > 140 && rightShoulderAngle < 220 &&
                                (leftHipAngle > 170 || rightHipAngle > 170)

        // The four arm states can be true at the same time, because their bands overlap; the
        // blocks below settle this by the order they run in and by max.
        val isLeftArmRaising = leftElbowAngle > 100 && leftElbowAngle < 220 &&
                               rightElbowAngle > 60 && rightElbowAngle < 280 &&
                               leftShoulderAngle > 60 && leftShoulderAngle < 180 &&
                               rightShoulderAngle > 0 && rightShoulderAngle < 140

        val isLeftArmLeaning = leftElbowAngle > 100 && leftElbowAngle < 250 &&
                               rightElbowAngle > 60 && rightElbowAngle < 280 &&
                               leftShoulderAngle > 140 && leftShoulderAngle < 220 &&
                               rightShoulderAngle > 0 && rightShoulderAngle < 140 &&
                               (leftHipAngle < 170 || rightHipAngle < 170)

        // calculates the progress based on high or resting arm states
        var progressScore = 0.0f
        // On the right, leaning wins over raising and sets 0.5. Raising scales from 0.1 with
        // rightShoulderAngle: 120° gives a progress of (120 − 60)/120 = 0.5 and a score of 0.1 +
        // 0.2 = 0.3.
        if (isRightArmRaising || isRightArmLeaning) {
            if (isRightArmLeaning) {
                progressScore = 0.5f
            } else if (isRightArmRaising) {
                val rightArmProgress = min(max((rightShoulderAngle - 60)/120f, 0f), 1f)
                progressScore = 0.1f + 0.4f * rightArmProgress
            }
        }
        // The left block runs second and can replace the right score. Left leaning sets 1
        // outright. Left raising keeps the larger of the current score and 0.5 + 0.5 × progress,
        // so a leftShoulderAngle of 150° gives 0.875. A left raising score is always above 0.5,
        // and a right score is never above 0.5, so a matched left state decides the result.
        if (isLeftArmRaising || isLeftArmLeaning) {
            if (isLeftArmLeaning) {
                progressScore = 1.0f
            } else if (isLeftArmRaising) {
                val leftArmProgress = min(max((leftShoulderAngle - 60)/120f, 0f), 1f)
                progressScore = max(progressScore, 0.5f+ 0.5f * leftArmProgress)
            }
        }

        // Every matched arm state scores above 0.1, so zero here means no state matched; the
        // centre check then picks 0.1 over 0.05.
        if (progressScore == 0.0f) {
            progressScore = if (isCenterPosition) 0.1f else 0.05f
        }

        return progressScore;
    }

    /**
     * Progress of the knee raises: right knee up scores up to 0.5, left knee up up to 1,
     * 0.1 in the start or middle position and 0.05 otherwise.
     */
    fun kneeRaisesBilateralMeasure(landmarks: Landmarks): Float {
        // A horizontal body scores 0. In the checks below, a knee angle under 120 counts as
        // raised, and an angle inside 150..200 counts as straight.
        if (landmarks.bodyHorizontalOrVertical == BodyPosition.HORIZONTAL) return 0f

        val leftHip = landmarks.landmarkForBody(Body.Hip(Side.LEFT))
        val leftKnee = landmarks.landmarkForBody(Body.Knee(Side.LEFT))
        val leftAnkle = landmarks.landmarkForBody(Body.Ankle(Side.LEFT))
        val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))
        val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
        val leftWrist = landmarks.landmarkForBody(Body.Wrist(Side.LEFT))

        val rightHip = landmarks.landmarkForBody(Body.Hip(Side.RIGHT))
        val rightKnee = landmarks.landmarkForBody(Body.Knee(Side.RIGHT))
        val rightAnkle = landmarks.landmarkForBody(Body.Ankle(Side.RIGHT))
        val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))
        val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
        val rightWrist = landmarks.landmarkForBody(Body.Wrist(Side.RIGHT))

        val leftKneeAngle = PoseFunctions.angleBetweenPoints(leftAnkle, leftKnee, leftHip)
        val rightKneeAngle = PoseFunctions.angleBetweenPoints(rightAnkle, rightKnee, rightHip)

        val leftElbowAngle = PoseFunctions.angleBetweenPoints(leftWrist, leftElbow, leftShoulder)
        val rightElbowAngle = PoseFunctions.angleBetweenPoints(rightWrist, rightElbow, rightShoulder)

        // The start check needs all four knee and elbow angles strictly inside 150..200.
        val isStartPosition = leftKneeAngle > 150 && leftKneeAngle < 200 &&
                              rightKneeAngle > 150 && rightKneeAngle < 200 &&
                              leftElbowAngle > 150 && leftElbowAngle < 200 &&
                              rightElbowAngle > 150 && rightElbowAngle < 200

        // The two knee-up states cannot both be true: right knee up needs a left knee angle above
        // 150, and left knee up needs it below 120. Both states allow the elbows anywhere in
        // 90..180.
        val isRightKneeUp = rightKneeAngle < 120 && leftKneeAngle > 150 && leftKneeAngle < 200 &&
                            leftElbowAngle > 90 && leftElbowAngle < 180 &&
                            rightElbowAngle > 90 && rightElbowAngle < 180

        val isBackToMiddle = leftKneeAngle > 150 && leftKneeAngle < 200 &&
                             rightKneeAngle > 150 && rightKneeAngle < 200 &&
                             leftElbowAngle > 150 && leftElbowAngle < 200 &&
                             rightElbowAngle > 150 && rightElbowAngle < 200

        val isLeftKneeUp = leftKneeAngle < 120 && rightKneeAngle > 150 && rightKneeAngle < 200 &&
                           leftElbowAngle > 90 && leftElbowAngle < 180 &&
                           rightElbowAngle > 90 && rightElbowAngle < 180



        // calculates the progress based on the two knees states
        var progressScore = 0.0f
        // Progress grows as the raised knee closes from 150° and reaches 1 at 60°. A right knee at
        // 105° gives (150 − 105)/90 = 0.5 and a score of 0.3. Because the angle must already be
        // under 120, the right score starts just above 0.23 and tops out at 0.5.
        if (isRightKneeUp) {
            val rightKneeProgress = min(max((150 - rightKneeAngle)/90f, 0f), 1f)
            progressScore = 0.1f + 0.4f * rightKneeProgress
        }
        // A left knee at 105° gives 0.5 + 0.25 = 0.75. The lowest left score is about 0.67, which
        // is above any right score.
        if (isLeftKneeUp) {
            val leftKneeProgress = min(max((150 - leftKneeAngle)/90f, 0f), 1f)
            progressScore = max(progressScore, 0.5f+ 0.5f * leftKneeProgress)
        }

        // A raised knee always scores above 0.2, so zero means neither knee was up. The start or
        // middle position then earns 0.1, and anything else 0.05.
        if (progressScore == 0.0f) {
            progressScore = if (isStartPosition || isBackToMiddle) 0.1f else 0.05f
        }

        return progressScore;
    }


    /**
     * Measure for the bicepCurls exercise pose.
     * Accounts for both two sides and one side case
     */
    fun bicepCurlsMeasure(landmarks: Landmarks, sides: List<Side>): Float {
        // angle and maxAngle grow together, by 180 for each listed side, so one side maps its
        // elbow angle over 180 and two sides map their sum over 360. Because contains is used, a
        // side listed twice is still counted once.
        var angle = 0.0f
        var maxAngle = 0.0f
        if (sides.contains(Side.LEFT)) {
            val leftWrist = landmarks.landmarkForBody(Body.Wrist(Side.LEFT))
            val leftShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.LEFT))
            val leftElbow = landmarks.landmarkForBody(Body.Elbow(Side.LEFT))
            val angleLeft = PoseFunctions.angleBetweenPoints(leftWrist, leftElbow, leftShoulder)
            angle += angleLeft
            maxAngle += 180.0f
        }
        if (sides.contains(Side.RIGHT)) {
            val rightWrist = landmarks.landmarkForBody(Body.Wrist(Side.RIGHT))
            val rightShoulder = landmarks.landmarkForBody(Body.Shoulder(Side.RIGHT))
            val rightElbow = landmarks.landmarkForBody(Body.Elbow(Side.RIGHT))
            val angleRight = PoseFunctions.angleBetweenPoints(rightWrist, rightElbow, rightShoulder)
            angle += angleRight
            maxAngle += 180.0f
        }

        // Example: the left side alone at 45° gives 1 − 45/180 = 0.75. Both sides at 90° and 45°
        // give 1 − 135/360 = 0.625. A straight arm at 180° gives 0.
        var measure = 1.0f - (angle / maxAngle)

        measure = min(max(measure, 0f), 1f)

        return measure
    }


    /**
     * Compared against Landmarks.bodyHorizontalOrVertical. The jumping-jack, lunge, overarm-reach
     * and knee-raise measures return 0 on HORIZONTAL, while cobraWingsMeasure and
     * gluteBridgeMeasure return 0 on VERTICAL.
     */
    enum class BodyPosition {
        HORIZONTAL, VERTICAL
    }


}
