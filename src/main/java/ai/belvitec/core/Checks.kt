/*
 * Builds pose-checking closures of type Check: each factory in Checks returns a lambda that takes
 * a measurement value and a set of Landmarks and returns a PoseFeedback describing one correction,
 * or null when the pose passes. Most checks read a few joints through landmarkForBody, often on
 * lms.closestSide, and compare coordinates or PoseFunctions angles against fixed thresholds.
 * Several of them act only once measurement reaches 0.5 or 0.6. Checks that consult
 * bodyPoseClassifier need it assigned beforehand; while it is null those paths give no feedback.
 * InitialPoseCheck wraps any Check and silences it while its shared detectedPose matches the
 * wrapper's key, and every lambda yields at most one feedback, picked by the order of its
 * conditions.
 */
package ai.belvitec.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min

/**
 * Null means the frame raised no issue; a non-null PoseFeedback is the single correction to show.
 * The checks below either ignore measurement or only compare it with 0.5 or 0.6.
 */
typealias Check = (measurement: Float, landmarks: Landmarks) -> PoseFeedback?

/**
 * Common pose checks
 */
object Checks {
    // Shared by bodyPositionCheck, squatsBackCheck and lungesCheck. While it is null, predict is
    // skipped through ?. and those checks treat the pose as unknown, so that path returns no
    // feedback.
    internal var bodyPoseClassifier: BodyPoseClassifier? = null

    var cameraAspectY = 16f / 9f

    /**
     * Checks can return null if they don't flag an issue or return an instance of [PoseFeedback] if
     * there is an issue
     */
    fun bodyPositionCheck(validPositions: List<BodyPose>, feedback: BodyFeedback): Check {
        // The sitting shortcut is taken only when validPositions equals exactly a one-element list
        // of SIT_FACING or SIT_FACING_CROSS_LEGGED. A list holding a sitting pose together with
        // other poses goes to the classifier instead. Either way a mismatch gives Body(feedback,
        // true) and a match gives null.
        return { measurement, lms ->
            if (validPositions != listOf(BodyPose.SIT_FACING) && validPositions != listOf(BodyPose.SIT_FACING_CROSS_LEGGED)) {
                val position = bodyPoseClassifier?.predict(lms)
                // A null prediction, whether from a missing classifier or from predict itself,
                // counts as acceptable rather than as a mismatch.
                if (position != null && !validPositions.contains(position)) {
                    PoseFeedback.Body(feedback, true)
                } else null
            } else {
                // If we want to check that someone is seated, we can apply additional checks to improve performance.
                if (!sittingCheck(lms)) PoseFeedback.Body(feedback, true)
                else {
                    // Cross-legged is only tested after sittingCheck passes, so a user who fails
                    // sittingCheck gets the same feedback whichever sitting pose was requested.
                    if (validPositions == listOf(BodyPose.SIT_FACING_CROSS_LEGGED) && !sittingCrossedLeggedCheck(
                            lms
                        )
                    ) {
                        PoseFeedback.Body(feedback, true)
                    } else null
                }
            }
        }
    }

    // Divides the smaller of the two ankle y values by the larger shoulder y. With ankles at 0.6
    // and 0.7 and shoulders at 0.5 and 0.9, 0.6 / 0.9 ≈ 0.67 is below 0.8, so the user counts as
    // seated. A zero shoulder y gives Infinity or NaN under Float division, and both fail the
    // comparison, so the result is false.
    private fun sittingCheck(lms: Landmarks): Boolean {
        val leftAnkle = lms.landmarkForBody(Landmarks.Body.Ankle(Side.LEFT))
        val leftShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
        val rightAnkle = lms.landmarkForBody(Landmarks.Body.Ankle(Side.RIGHT))
        val rightShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))
        val legHeight = min(leftAnkle.y, rightAnkle.y)
        val upperBodyHeight = max(leftShoulder.y, rightShoulder.y)
        return legHeight / upperBodyHeight < 0.8f
    }

    // Both conditions must hold at once: the right knee at smaller x than the right ankle and the
    // left knee at larger x than the left ankle. One leg meeting its condition alone returns
    // false.
    private fun sittingCrossedLeggedCheck(lms: Landmarks): Boolean {
        val leftAnkle = lms.landmarkForBody(Landmarks.Body.Ankle(Side.LEFT))
        val leftKnee = lms.landmarkForBody(Landmarks.Body.Knee(Side.LEFT))
        val rightAnkle = lms.landmarkForBody(Landmarks.Body.Ankle(Side.RIGHT))
        val rightKnee = lms.landmarkForBody(Landmarks.Body.Knee(Side.RIGHT))
        return (rightKnee.x < rightAnkle.x && leftKnee.x > leftAnkle.x)
    }

    /**
     * Checks related to a squat motion
     */
    fun squatsBackCheck(): Check {
        // Judges only frames with measurement of at least 0.6; lower values return null without
        // calling the classifier. Every feedback here has progressAffected false, unlike the Group
        // feedback of the other checks in this object.
        return { measurement, lms ->
            if (measurement >= 0.6) {
                val position = bodyPoseClassifier?.predict(lms)
                val shoulderL = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
                val shoulderR = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))
                val kneeL = lms.landmarkForBody(Landmarks.Body.Knee(Side.LEFT))
                val kneeR = lms.landmarkForBody(Landmarks.Body.Knee(Side.RIGHT))
                // Only STAND_FACING and STAND_SIDE_ON are judged; any other pose, or a null
                // prediction, gives null.
                when (position) {
                    BodyPose.STAND_FACING -> {
                        // Check when facing camera, knees shouldn't go behind shoulders. When overall,
                        // body leans back the landmark depth information is too noisy so need to check
                        // each case carefully
                        if (kneeL.z > shoulderL.z || kneeR.z > shoulderR.z) {
                            PoseFeedback.Group(
                                PoseFeedback.ActionChange.LEAN,
                                Landmarks.Group.UpperBody(),
                                PoseFeedback.DirectionChange.BACK,
                                progressAffected = false
                            )
                        } else null
                    }
                    BodyPose.STAND_SIDE_ON -> {
                        // Side-on, the test uses x on the side nearer the camera, with the
                        // comparison mirrored. On the right the knee must not sit at smaller x
                        // than the shoulder, and on the left not at larger x.
                        when (lms.closestSide) {
                            Side.RIGHT -> {
                                if (kneeR.x < shoulderR.x) {
                                    PoseFeedback.Group(
                                        PoseFeedback.ActionChange.LEAN,
                                        Landmarks.Group.UpperBody(),
                                        PoseFeedback.DirectionChange.BACK,
                                        progressAffected = false
                                    )
                                } else null
                            }
                            Side.LEFT -> {
                                if (kneeL.x > shoulderL.x) {
                                    PoseFeedback.Group(
                                        PoseFeedback.ActionChange.LEAN,
                                        Landmarks.Group.UpperBody(),
                                        PoseFeedback.DirectionChange.BACK,
                                        progressAffected = false
                                    )
                                } else {
                                    null
                                }
                            }
                        }
                    }
                    else -> null
                }
            } else null
        }
    }

    // Uses the same 0.6 gate as the other squat checks and asks for knees spread more than 1.5
    // times the shoulder width in x. With shoulders 0.2 apart the bar is 0.3. Knees 0.25 apart
    // yield MOVE Legs APART and knees 0.35 apart yield null. Exactly 0.3 still yields feedback
    // because the strict < is negated.
    fun sumoSquatCheck(): Check {
        return { measurement, lms ->
            // If the trainer detects squat, assume form correction is required
            if (measurement >= 0.6) {
                val shoulderL = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
                val shoulderR = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))

                val kneeL = lms.landmarkForBody(Landmarks.Body.Knee(Side.LEFT))
                val kneeR = lms.landmarkForBody(Landmarks.Body.Knee(Side.RIGHT))

                // Only x spans are compared; y and z differences between the joints are ignored.
                val distShoulders = abs(shoulderL.x - shoulderR.x)
                val distKnees = abs(kneeL.x - kneeR.x)
                val requiresFeedback = !(1.5 * distShoulders < distKnees)

                if (requiresFeedback) {
                    PoseFeedback.Group(
                        PoseFeedback.ActionChange.MOVE,
                        Landmarks.Group.Legs(), PoseFeedback.DirectionChange.APART,
                        progressAffected = true
                    )
                } else null
            } else null
        }
    }

    // On STAND_SIDE_ON frames with measurement of at least 0.6, flags the near-side knee when it
    // passes the ankle in x by more than a fifth of the shank length. With a right-side shank of
    // 0.2 the margin is 0.04: ankle x 0.5 and knee x 0.55 gives 0.54 < 0.55, so feedback follows,
    // while knee x 0.53 gives null.
    fun lungesCheck(): Check {
        return { measurement, lms ->
            if (measurement >= 0.6) {
                val position = bodyPoseClassifier?.predict(lms)
                val closestSide = lms.closestSide
                val knee = lms.landmarkForBody(Landmarks.Body.Knee(closestSide))
                val foot = lms.landmarkForBody(Landmarks.Body.Ankle(closestSide))
                // The margin is scaled by the knee-to-ankle xy distance, so the tolerance grows
                // and shrinks with how large the leg appears in the frame.
                val shankLength = knee.xyDistance(foot)
                if (position == BodyPose.STAND_SIDE_ON) {
                    if (closestSide == Side.RIGHT) {
                        if (foot.x + 0.2 * shankLength < knee.x) {
                            PoseFeedback.Joint(
                                PoseFeedback.ActionChange.MOVE,
                                Landmarks.Body.Knee(Side.RIGHT),
                                PoseFeedback.DirectionChange.BACK,
                                progressAffected = true
                            )
                        } else {
                            null
                        }
                    } else if (foot.x > knee.x + 0.2 * shankLength) {
                        // Reached for any closestSide other than RIGHT, with the comparison
                        // mirrored, and the feedback names the left knee.
                        PoseFeedback.Joint(
                            PoseFeedback.ActionChange.MOVE,
                            Landmarks.Body.Knee(Side.LEFT),
                            PoseFeedback.DirectionChange.BACK,
                            progressAffected = true
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else null
        }
    }

    /**
     * Checks related to the plank motion
     */
    fun plankCheck(straightArm: Boolean): Check {
        // Ignores measurement and judges every frame from the near side. Tests run in a fixed
        // order of knee, then hip, then arms, and the first failure returns, so one fault hides
        // the ones after it. Knee and hip angles must each lie between 145 and 200 inclusive.
        return check@{ measurement, lms ->
            val side = lms.closestSide
            val shoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(side))
            val hip = lms.landmarkForBody(Landmarks.Body.Hip(side))
            val wrist = lms.landmarkForBody(Landmarks.Body.Wrist(side))
            val knee = lms.landmarkForBody(Landmarks.Body.Knee(side))
            val ankle = lms.landmarkForBody(Landmarks.Body.Ankle(side))
            val elbow = lms.landmarkForBody(Landmarks.Body.Elbow(side))
            val kneeAngle = PoseFunctions.angleBetweenPoints(ankle, knee, hip)
            val hipAngle = PoseFunctions.angleBetweenPoints(knee, hip, shoulder)
            val shoulderAngle = PoseFunctions.angleBetweenPoints(hip, shoulder, elbow)
            val elbowAngle = PoseFunctions.angleBetweenPoints(shoulder, elbow, wrist)

            // A knee angle near 180 passes; 140 or 205 triggers STRAIGHTEN on the knees.
            if (kneeAngle > 200 || kneeAngle < 145) {
                return@check PoseFeedback.Group(
                    PoseFeedback.ActionChange.STRAIGHTEN,
                    Landmarks.Group.Knees(),
                    null,
                    progressAffected = true
                )
            } else if (hipAngle > 200 || hipAngle < 145) {
                // A hip angle outside the same band is reported as LOWER hips, whether the angle
                // is too small or too large.
                return@check PoseFeedback.Group(
                    PoseFeedback.ActionChange.LOWER,
                    Landmarks.Group.Hips(),
                    null,
                    progressAffected = true
                )
            }

            // Forearm plank: shoulder and elbow both need 60 to 110 degrees. An elbow of 90
            // passes, while 150 asks to place the elbows on the floor.
            if (!straightArm) {
                if (shoulderAngle > 110 || shoulderAngle < 60 || elbowAngle > 110 || elbowAngle < 60) {
                    return@check PoseFeedback.Group(
                        PoseFeedback.ActionChange.PLACE,
                        Landmarks.Group.Elbows(),
                        PoseFeedback.DirectionChange.ON_FLOOR,
                        progressAffected = true
                    )
                }
            } else {
                // Straight-arm plank: the shoulder keeps the 60 to 110 band, but the elbow must
                // fall in the 145 to 200 band. An elbow of 90 here triggers STRAIGHTEN on the
                // arms.
                if (shoulderAngle > 110 || shoulderAngle < 60 || elbowAngle > 200 || elbowAngle < 145) {
                    return@check PoseFeedback.Group(
                        PoseFeedback.ActionChange.STRAIGHTEN,
                        Landmarks.Group.Arms(),
                        null,
                        progressAffected = true
                    )
                }
            }
            null
        }
    }

    // Ignores measurement. Takes the near-side knee angle from hip, knee and ankle and asks to
    // bend the knees once it exceeds 120, so 110 passes and 130 does not.
    fun gluteBridgeCheck(): Check {
        return { measurement, lms ->
            val closestSide = lms.closestSide
            val hip = lms.landmarkForBody(Landmarks.Body.Hip(closestSide))
            val knee = lms.landmarkForBody(Landmarks.Body.Knee(closestSide))
            val ankle = lms.landmarkForBody(Landmarks.Body.Ankle(closestSide))
            val kneeAngle = PoseFunctions.angleBetweenPoints(hip, knee, ankle)
            if (kneeAngle > 120) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.BEND,
                    Landmarks.Group.Knees(),
                    null,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    // The reverse of gluteBridgeCheck: the near-side knee angle must stay at 100 or above, and 95
    // triggers STRAIGHTEN on the knees.
    fun vUpsCheck(): Check {
        return { measurement, lms ->
            val closestSide = lms.closestSide
            val hip = lms.landmarkForBody(Landmarks.Body.Hip(closestSide))
            val knee = lms.landmarkForBody(Landmarks.Body.Knee(closestSide))
            val ankle = lms.landmarkForBody(Landmarks.Body.Ankle(closestSide))
            val kneeAngle = PoseFunctions.angleBetweenPoints(hip, knee, ankle)
            if (kneeAngle < 100) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.STRAIGHTEN,
                    Landmarks.Group.Knees(),
                    null,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    // Knee straightness is checked first, against a limit of 120. Only when the knees pass is the
    // shoulder-hip horizon angle from PoseFunctions tested, and anything above 15 asks to lower
    // the hips. A frame with both bent knees and raised hips therefore reports only the knees.
    fun legRaisesCheck(): Check {
        return { measurement, lms ->
            val closestSide = lms.closestSide
            val shoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(closestSide))
            val hip = lms.landmarkForBody(Landmarks.Body.Hip(closestSide))
            val knee = lms.landmarkForBody(Landmarks.Body.Knee(closestSide))
            val ankle = lms.landmarkForBody(Landmarks.Body.Ankle(closestSide))
            val kneeAngle = PoseFunctions.angleBetweenPoints(hip, knee, ankle)
            when {
                kneeAngle < 120 -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.STRAIGHTEN,
                    Landmarks.Group.Knees(),
                    null,
                    progressAffected = true
                )
                PoseFunctions.shoulderHipHorizonAngle(shoulder, hip) > 15 -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.LOWER,
                    Landmarks.Group.Hips(),
                    null,
                    progressAffected = true
                )
                else -> null
            }
        }
    }


    /**
     * Checks related to an arm raise
     */
    fun lateralRaiseCheck(): Check {
        // Uses the hip width, taken as an xy distance, as a yardstick scaled to the body. Once
        // measurement exceeds 0.5, a wrist lying within that width of its own shoulder in x
        // triggers MOVE arms APART. With hips 0.15 apart, a wrist 0.1 from its shoulder is flagged
        // and one 0.2 away is not. At or below 0.5 no feedback is given.
        return check@{ measurement, lms ->
            val leftHip = lms.landmarkForBody(Landmarks.Body.Hip(Side.LEFT))
            val leftShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
            val leftWrist = lms.landmarkForBody(Landmarks.Body.Wrist(Side.LEFT))
            val rightHip = lms.landmarkForBody(Landmarks.Body.Hip(Side.RIGHT))
            val rightShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))
            val rightWrist = lms.landmarkForBody(Landmarks.Body.Wrist(Side.RIGHT))
            val dHips = leftHip.xyDistance(rightHip)
            // Check if arms are kept too far in
            if (measurement > 0.5 && (abs(rightWrist.x - rightShoulder.x) < dHips || abs(
                    leftWrist.x - leftShoulder.x
                ) < dHips)
            ) {
                return@check PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Arms(), PoseFeedback.DirectionChange.APART,
                    progressAffected = true
                )
            }
            null
        }
    }

    // Mirrors lateralRaiseCheck and has no measurement gate. A wrist more than one hip width from
    // its shoulder in x asks to move the arms FORWARD. With hips 0.15 apart, an offset of 0.2 is
    // flagged and 0.1 is not.
    fun frontRaiseCheck(): Check {
        return check@{ measurement, lms ->
            val leftHip = lms.landmarkForBody(Landmarks.Body.Hip(Side.LEFT))
            val leftShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
            val leftWrist = lms.landmarkForBody(Landmarks.Body.Wrist(Side.LEFT))
            val rightHip = lms.landmarkForBody(Landmarks.Body.Hip(Side.RIGHT))
            val rightShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))
            val rightWrist = lms.landmarkForBody(Landmarks.Body.Wrist(Side.RIGHT))
            val dHips = leftHip.xyDistance(rightHip)
            // Check if moved arms too far out
            if (abs(rightWrist.x - rightShoulder.x) > dHips || abs(leftWrist.x - leftShoulder.x) > dHips) {
                return@check PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Arms(),
                    PoseFeedback.DirectionChange.FORWARD,
                    progressAffected = true
                )
            }
            null
        }
    }

    /**
     * Checks related to a bicep curl
     */
    fun bicepCurlsCheck(): Check {
        // Ignores measurement. Takes the angle at each shoulder between hip and elbow; above 45 on
        // either side asks to lower the arms, so 30 passes and 50 is flagged.
        return { measurement, lms ->
            val leftHip = lms.landmarkForBody(Landmarks.Body.Hip(Side.LEFT))
            val leftShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
            val leftElbow = lms.landmarkForBody(Landmarks.Body.Elbow(Side.LEFT))
            val rightHip = lms.landmarkForBody(Landmarks.Body.Hip(Side.RIGHT))
            val rightShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))
            val rightElbow = lms.landmarkForBody(Landmarks.Body.Elbow(Side.RIGHT))
            // Check whether user is using arm incorrectly
            val angleLeft =
                PoseFunctions.angleBetweenPoints(leftHip, leftShoulder, leftElbow)
            val angleRight =
                PoseFunctions.angleBetweenPoints(rightHip, rightShoulder, rightElbow)
            if (angleLeft > 45 || angleRight > 45) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.LOWER,
                    Landmarks.Group.Arms(),
                    null,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    /**
     * Check whether chosen arm is being raised
     */
    fun checkArmRaised(side: Side): Check {
        // Only the given side is measured. The angle at the shoulder between elbow and hip must
        // reach 90, and 80 asks to raise the arms, with the feedback naming the Arms group.
        return { measurement, lms ->
            val elbow = lms.landmarkForBody(Landmarks.Body.Elbow(side))
            val shoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(side))
            val hip = lms.landmarkForBody(Landmarks.Body.Hip(side))
            val angle = PoseFunctions.angleBetweenPoints(elbow, shoulder, hip)
            if (angle < 90) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.RAISE,
                    Landmarks.Group.Arms(),
                    null,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    // Presence above 0.5 counts as visible, tested first over every body landmark so a fully
    // visible frame returns null early. Otherwise each group is checked joint by joint, and the
    // when picks the broadest missing region first. Upper and lower both failing gives WholeBody,
    // then comes upper with both arms missing, then the left arm, then the right arm for any
    // remaining upper failure. Lower-body, left-leg and finally right-leg feedback follow only
    // when the upper body is visible.
    fun isBodyFullyVisible(): Check {
        return check@{ measurement, lms ->
            val fullBodyVisibility =
                lms.allLandmarksForBody().all { it.presence > 0.5 }
            if (fullBodyVisibility) return@check null

            // 2nd Level check for visibility. When the full upper, lower body and then individual arms are right
            // perform the next step
            val upperBodyVisibility = Landmarks.Group.UpperBody().toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            // toJoints yields nested collections, so a group passes only if every joint in every
            // entry has presence above 0.5. Since all is true on an empty collection, an empty
            // group would pass.
            val leftArmVisibility = Landmarks.Group.Arm(Side.LEFT).toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            val rightArmVisibility = Landmarks.Group.Arm(Side.RIGHT).toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            val lowerBodyVisibility = Landmarks.Group.LowerBody().toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            val leftLegVisibility = Landmarks.Group.Leg(Side.LEFT).toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            val rightLegVisibility = Landmarks.Group.Leg(Side.RIGHT).toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }

            when {
                !upperBodyVisibility && !lowerBodyVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.WholeBody(),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                !upperBodyVisibility && !leftArmVisibility && !rightArmVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.UpperBody(),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                !upperBodyVisibility && !leftArmVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Arm(Side.LEFT),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                !upperBodyVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Arm(Side.RIGHT),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                // A lower-body failure with at least one leg still visible skips this branch and
                // falls to the single-leg cases, left before right.
                !lowerBodyVisibility && !leftLegVisibility && !rightLegVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.LowerBody(),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                !leftLegVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Leg(Side.LEFT),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                else -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Leg(Side.RIGHT),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
            }
        }
    }

    // An upper-body-only form of the cascade above that ignores measurement. A visible upper body
    // returns null, both arms missing reports the whole upper body, a missing left arm reports
    // that arm, and any other upper failure reports the right arm.
    fun isUpperFullyVisible(): Check {
        return check@{ _, lms ->
            val upperBodyVisibility = Landmarks.Group.UpperBody().toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            val leftArmVisibility = Landmarks.Group.Arm(Side.LEFT).toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            val rightArmVisibility = Landmarks.Group.Arm(Side.RIGHT).toJoints()
                .all { bodyJoint -> bodyJoint.all { joint -> lms.landmarkForBody(joint).presence > 0.5 } }
            when {
                upperBodyVisibility -> null
                !upperBodyVisibility && !leftArmVisibility && !rightArmVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.UpperBody(),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                !upperBodyVisibility && !leftArmVisibility -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Arm(Side.LEFT),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
                else -> PoseFeedback.Group(
                    PoseFeedback.ActionChange.MOVE,
                    Landmarks.Group.Arm(Side.RIGHT),
                    PoseFeedback.DirectionChange.INTO_VIEW,
                    progressAffected = true
                )
            }
        }
    }

    // Holds one detectedPose shared by every wrapper, so setting it affects all of them at once.
    // check returns a Check that yields null while detectedPose equals key and otherwise calls
    // function with the same arguments. A null detectedPose never equals a key.
    internal object InitialPoseCheck {
        internal var detectedPose: FitnessFeature? = null
        fun check(key: FitnessFeature, function: Check): Check {
            return { measurement, lms ->
                if (detectedPose == key) {
                    null
                } else {
                    function(measurement, lms)
                }
            }
        }
    }

    // Ignores measurement. For the near-side thigh and torso, divides the gap in the landmarks'
    // cameraAspectY values by their xy distance and converts asin of that ratio to degrees. A gap
    // of 0.05 over a distance of 0.1 gives asin(0.5) = 30 degrees, which is not above 30, so no
    // feedback follows. Either angle above 30 asks to lower the hips.
    fun initVUpsCheck(): Check {
        return { _, lms ->
            val closestSide = lms.closestSide
            val hip = lms.landmarkForBody(Landmarks.Body.Hip(closestSide))
            val knee = lms.landmarkForBody(Landmarks.Body.Knee(closestSide))
            val shoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(closestSide))
            val kneeHeightDiff = abs(knee.cameraAspectY - hip.cameraAspectY)
            val kneeAngle =
                (asin(kneeHeightDiff / knee.xyDistance(hip)) * 180 / PI).toFloat()
            val backHeightDiff = abs(shoulder.cameraAspectY - hip.cameraAspectY)
            val shoulderAngle =
                (asin(backHeightDiff / shoulder.xyDistance(hip)) * 180 / PI).toFloat()
            if (kneeAngle > 30 || shoulderAngle > 30) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.LOWER,
                    Landmarks.Group.Hips(),
                    null,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    // Ignores measurement. The angle at each elbow between wrist and shoulder must be at least 90
    // on both sides; 80 on either arm asks to straighten the arms.
    fun initBicepCurlsCheck(): Check {
        return { _, lms ->
            val leftWrist = lms.landmarkForBody(Landmarks.Body.Wrist(Side.LEFT))
            val leftShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.LEFT))
            val leftElbow = lms.landmarkForBody(Landmarks.Body.Elbow(Side.LEFT))
            val rightWrist = lms.landmarkForBody(Landmarks.Body.Wrist(Side.RIGHT))
            val rightShoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(Side.RIGHT))
            val rightElbow = lms.landmarkForBody(Landmarks.Body.Elbow(Side.RIGHT))
            // Check arms are fully extended
            val angleLeft =
                PoseFunctions.angleBetweenPoints(leftWrist, leftElbow, leftShoulder)
            val angleRight =
                PoseFunctions.angleBetweenPoints(rightWrist, rightElbow, rightShoulder)
            if (angleLeft < 90 || angleRight < 90) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.STRAIGHTEN,
                    Landmarks.Group.Arms(),
                    null,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    // A one-side variant with a stricter elbow bar of 135: an angle of 120 asks to straighten that
    // side's arm, and 140 passes.
    fun checkArmStraight(side: Side): Check {
        return { _, lms ->
            val wrist = lms.landmarkForBody(Landmarks.Body.Wrist(side))
            val shoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(side))
            val elbow = lms.landmarkForBody(Landmarks.Body.Elbow(side))
            val angle =
                PoseFunctions.angleBetweenPoints(wrist, elbow, shoulder)
            if (angle < 135) {
                PoseFeedback.Group(PoseFeedback.ActionChange.STRAIGHTEN, Landmarks.Group.Arm(side), null, progressAffected = true)
            } else {
                null
            }
        }
    }

    // Compares the given side's wrist and shoulder on their cameraAspectY values alone. A wrist
    // value greater than the shoulder's triggers RAISE UP, and equal values pass.
    fun handAboveShoulderCheck(
        side: Side
    ): Check {
        return { _, lms ->
            val wrist = lms.landmarkForBody(Landmarks.Body.Wrist(side))
            val shoulder = lms.landmarkForBody(Landmarks.Body.Shoulder(side))
            if (wrist.cameraAspectY > shoulder.cameraAspectY) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.RAISE,
                    Landmarks.Group.Arm(side),
                    PoseFeedback.DirectionChange.UP,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }

    // Compares the Index landmark and the knee on the same side using raw y rather than
    // cameraAspectY. An Index y smaller than the knee's asks to lower the hand DOWN, and equal
    // values pass.
    fun handBelowKnee(side: Side): Check {
        return { _, lms ->
            val index = lms.landmarkForBody(Landmarks.Body.Index(side))
            val knee = lms.landmarkForBody(Landmarks.Body.Knee(side))
            if (index.y < knee.y) {
                PoseFeedback.Group(
                    PoseFeedback.ActionChange.LOWER,
                    Landmarks.Group.Hand(side),
                    PoseFeedback.DirectionChange.DOWN,
                    progressAffected = true
                )
            } else {
                null
            }
        }
    }
}
