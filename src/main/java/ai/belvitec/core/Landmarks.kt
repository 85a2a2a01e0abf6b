/*
 * Wraps one frame of MediaPipe pose, face and hand landmark lists, together with camera
 * dimensions, and turns named body joints into 3D points. Body names each pose joint and maps it
 * to an index in the pose list; two synthetic midpoint joints instead map to a pair of real
 * joints. Group and HandGroup describe limbs as ordered chains of joints, and Face and Hand list
 * named face and hand points with string parsers. Queries go through landmarkForBody, which reads
 * poseLandmarks through landmark() and applies cameraAspectY; closestSide, getShouldersRotation
 * and bodyHorizontalOrVertical are built on it. No method here reads the face or hand lists, while
 * every pose query indexes poseLandmarks directly.
 */
package ai.belvitec.core

import android.util.Size
import com.google.mediapipe.formats.proto.LandmarkProto
import kotlin.math.atan2

/**
 * Snapshot of one detection frame. As a data class, its equals and copy cover all six properties,
 * including the landmark lists. Nothing is validated on construction, so a short or empty
 * poseLandmarks only fails when a query indexes into it.
 */
data class Landmarks(
    val cameraAspectY: Float,
    val cameraSize: Size,
    val poseLandmarks: List<LandmarkProto.Landmark>,
    val faceLandmarks: List<LandmarkProto.Landmark>?,
    val leftHandLandmarks: List<LandmarkProto.Landmark>?,
    val rightHandLandmarks: List<LandmarkProto.Landmark>?,
) {

    // MARK: - Body

    sealed class Body(val side: Side? = null) {
        /**
         * Nose and the two mid joints pass no side, so their side stays null; every other subclass
         * needs a Side and builds both strings from it. No subclass overrides equals, so two
         * separate Eye(Side.LEFT) objects are not equal; compare joints by type and side, or by
         * toString.
         */
        class Nose : Body() {
            override fun toString(): String = "nose"

            override fun toHumanReadableString(): String = "Nose"
        }
        class EyeInner(side: Side) : Body(side) {
            override fun toString(): String = "${side}EyeInner"

            override fun toHumanReadableString(): String = "User $side eye inner"
        }
        class Eye(side: Side) : Body(side) {
            override fun toString(): String = "${side}Eye"

            override fun toHumanReadableString(): String = "User $side eye"
        }
        class EyeOuter(side: Side) : Body(side) {
            override fun toString(): String = "${side}EyeOuter"

            override fun toHumanReadableString(): String = "User $side eye outer"
        }
        class Ear(side: Side) : Body(side) {
            override fun toString(): String = "${side}Ear"

            override fun toHumanReadableString(): String = "User $side ear"
        }
        class Mouth(side: Side) : Body(side) {
            override fun toString(): String = "${side}Mouth"

            override fun toHumanReadableString(): String = "Mouth User $side"
        }
        class Shoulder(side: Side) : Body(side) {
            override fun toString(): String = "${side}Shoulder"

            override fun toHumanReadableString(): String = "User $side shoulder"
        }
        class Elbow(side: Side) : Body(side) {
            override fun toString(): String = "${side}Elbow"

            override fun toHumanReadableString(): String = "User $side elbow"
        }
        class Wrist(side: Side) : Body(side) {
            override fun toString(): String = "${side}Wrist"

            override fun toHumanReadableString(): String = "User $side wrist"
        }
        class Pinky(side: Side) : Body(side) {
            override fun toString(): String = "${side}Pinky"

            override fun toHumanReadableString(): String = "User $side pinky"
        }
        class Index(side: Side) : Body(side) {
            override fun toString(): String = "${side}Index"

            override fun toHumanReadableString(): String = "User $side index"
        }
        class Thumb(side: Side) : Body(side) {
            override fun toString(): String = "${side}Thumb"

            override fun toHumanReadableString(): String = "User $side thumb"
        }
        class Hip(side: Side) : Body(side) {
            override fun toString(): String = "${side}Hip"

            override fun toHumanReadableString(): String = "User $side hip"
        }
        class Knee(side: Side) : Body(side) {
            override fun toString(): String = "${side}Knee"

            override fun toHumanReadableString(): String = "User $side knee"
        }
        class Ankle(side: Side) : Body(side) {
            override fun toString(): String = "${side}Ankle"

            override fun toHumanReadableString(): String = "User $side ankle"
        }
        class Heel(side: Side) : Body(side) {
            override fun toString(): String = "${side}Heel"

            override fun toHumanReadableString(): String = "User $side heel"
        }
        class FootIndex(side: Side) : Body(side) {
            override fun toString(): String = "${side}FootIndex"

            override fun toHumanReadableString(): String = "User $side foot index"
        }

        /**
         * A fake body joint that is the midpoint between the left and right shoulder.
         */
        class MidShoulder : Body() {
            override fun toString(): String = "MidShoulder"

            override fun toHumanReadableString(): String = "Mid Shoulder"
        }
        /**
         * A class representing a fake body joint that is the midpoint between the left and right hip.
         */
        class MidHip : Body() {
            override fun toString(): String = "MidHip"

            override fun toHumanReadableString(): String = "Mid Hip"
        }

        /**
         * parse is a member of Body, not a companion function, so calling it needs an existing
         * Body, whose own state it ignores. Matching is exact and case-sensitive. The mouth keys
         * put the word first ("mouthLeft"), unlike every other pair. MidShoulder, MidHip and
         * unknown strings give null.
         */
        fun parse(rawValue: String): Body? = when(rawValue) {
            "leftEye" -> Eye(Side.LEFT)
            "leftEyeInner" -> EyeInner(Side.LEFT)
            "leftEyeOuter" -> EyeOuter(Side.LEFT)
            "leftEar" -> Ear(Side.LEFT)
            "mouthLeft" -> Mouth(Side.LEFT)
            "leftShoulder" -> Shoulder(Side.LEFT)
            "leftElbow" -> Elbow(Side.LEFT)
            "leftWrist" -> Wrist(Side.LEFT)
            "leftPinky" -> Pinky(Side.LEFT)
            "leftIndex" -> Index(Side.LEFT)
            "leftThumb" -> Thumb(Side.LEFT)
            "leftHip" -> Hip(Side.LEFT)
            "leftKnee" -> Knee(Side.LEFT)
            "leftAnkle" -> Ankle(Side.LEFT)
            "leftHeel" -> Heel(Side.LEFT)
            "leftFootIndex" -> FootIndex(Side.LEFT)
            "rightEye" -> Eye(Side.RIGHT)
            "rightEyeInner" -> EyeInner(Side.RIGHT)
            "rightEyeOuter" -> EyeOuter(Side.RIGHT)
            "rightEar" -> Ear(Side.RIGHT)
            "mouthRight" -> Mouth(Side.RIGHT)
            "rightShoulder" -> Shoulder(Side.RIGHT)
            "rightElbow" -> Elbow(Side.RIGHT)
            "rightWrist" -> Wrist(Side.RIGHT)
            "rightPinky" -> Pinky(Side.RIGHT)
            "rightIndex" -> Index(Side.RIGHT)
            "rightThumb" -> Thumb(Side.RIGHT)
            "rightHip" -> Hip(Side.RIGHT)
            "rightKnee" -> Knee(Side.RIGHT)
            "rightAnkle" -> Ankle(Side.RIGHT)
            "rightHeel" -> Heel(Side.RIGHT)
            "rightFootIndex" -> FootIndex(Side.RIGHT)
            "nose" -> Nose()
            else -> null
        }

        /**
         * Every subclass shown overrides this, so the empty string is returned only by a subclass
         * that leaves it out.
         */
        open fun toHumanReadableString(): String = ""

        /**
         * The left joint of each pair takes the lower of two adjacent indices, e.g. Knee(LEFT) →
         * 25 and Knee(RIGHT) → 26. Any side other than LEFT, null included, gets the right index.
         * The when is an exhaustive expression over the sealed class, so a new subclass fails to
         * compile until it is listed here and in metaComponents. Null marks a synthetic joint that
         * landmarkForBody resolves through metaComponents.
         */
        val mediaPipeArrayIndex: Int?
            get() = when (this) {
                is Nose -> 0
                is EyeInner -> if (side == Side.LEFT) 1 else 4
                is Eye -> if (side == Side.LEFT) 2 else 5
                is EyeOuter -> if (side == Side.LEFT) 3 else 6
                is Ear -> if (side == Side.LEFT) 7 else 8
                is Mouth -> if (side == Side.LEFT) 9 else 10
                is Shoulder -> if (side == Side.LEFT) 11 else 12
                is Elbow -> if (side == Side.LEFT) 13 else 14
                is Wrist -> if (side == Side.LEFT) 15 else 16
                is Pinky -> if (side == Side.LEFT) 17 else 18
                is Index -> if (side == Side.LEFT) 19 else 20
                is Thumb -> if (side == Side.LEFT) 21 else 22
                is Hip -> if (side == Side.LEFT) 23 else 24
                is Knee -> if (side == Side.LEFT) 25 else 26
                is Ankle -> if (side == Side.LEFT) 27 else 28
                is Heel -> if (side == Side.LEFT) 29 else 30
                is FootIndex -> if (side == Side.LEFT) 31 else 32
                is MidHip, is MidShoulder -> null
            }

        /**
         * Each synthetic joint lists exactly two components, because landmarkForBody reads
         * positions 0 and 1 only. Real joints give null. Together with mediaPipeArrayIndex, this
         * gives every current subclass exactly one non-null way to be located.
         */
        val metaComponents: Array<Body>?
            get() = when (this) {
                is MidHip -> arrayOf(Hip(Side.LEFT), Hip(Side.RIGHT))
                is MidShoulder -> arrayOf(Shoulder(Side.LEFT), Shoulder(Side.RIGHT))
                is Nose, is EyeInner, is Eye, is EyeOuter, is Ear,
                is Mouth, is Shoulder, is Elbow, is Wrist, is Pinky, is Index,
                is Thumb, is Hip, is Knee, is Ankle, is Heel, is FootIndex -> null
            }
    }

    /**
     * toJoints expands a group into ordered chains of joints. Composite groups concatenate their
     * parts' chains, so the order of the parts is the order of the chains. Like Body, Group does
     * not override equals.
     */
    sealed class Group(val side: Side? = null) {
        class None : Group() {
            override fun toString(): String = "None"
        }
        class WholeBody : Group() {
            override fun toString(): String = "WholeBody"
            /**
             * UpperBody gives 6 chains and LowerBody gives 3, so this returns 9, with the
             * right/left hip pair appearing twice.
             */
            override fun toJoints(): List<List<Body>> =
                UpperBody().toJoints() + LowerBody().toJoints()
        }
        class UpperBody : Group() {
            override fun toString(): String = "UpperBody"
            override fun toJoints(): List<List<Body>> =
                Shoulders().toJoints() + Arm(Side.RIGHT).toJoints() +
                        Arm(Side.LEFT).toJoints() + Hips().toJoints()
        }
        class StraightArmsUpperBody : Group() {
            override fun toString(): String = "StraightArmsUpperBody"
            override fun toJoints(): List<List<Body>> =
                Shoulders().toJoints() + StraightArm(Side.RIGHT).toJoints() +
                        StraightArm(Side.LEFT).toJoints() + Hips().toJoints()
        }
        /**
         * This group has no Shoulders chain: each arm chain ends at the shoulder and continues to
         * the hip, followed by the hip pair.
         */
        class ToWristsUpperBody : Group() {
            override fun toString(): String = "ToWristsUpperBody"
            override fun toJoints(): List<List<Body>> =
                ArmToWrist(Side.LEFT).toJoints() + ArmToWrist(Side.RIGHT).toJoints() + Hips().toJoints()
        }
        class Shoulders : Group() {
            override fun toString(): String = "Shoulders"
            override fun toJoints(): List<List<Body>> =
                listOf(listOf(Body.Shoulder(Side.RIGHT), Body.Shoulder(Side.LEFT)))
        }
        class Elbows : Group() {
            override fun toString(): String = "Elbows"
            override fun toJoints(): List<List<Body>> =
                listOf(listOf(Body.Elbow(Side.RIGHT), Body.Elbow(Side.LEFT)))
        }
        class Knees : Group() {
            override fun toString(): String = "Knees"
            override fun toJoints(): List<List<Body>> =
                listOf(listOf(Body.Knee(Side.RIGHT), Body.Knee(Side.LEFT)))
        }
        class Hips : Group() {
            override fun toString(): String = "Hips"
            override fun toJoints(): List<List<Body>> =
                listOf(listOf(Body.Hip(Side.RIGHT), Body.Hip(Side.LEFT)))
        }
        /**
         * Left leg before right, the reverse of Legs.
         */
        class LowerBody : Group() {
            override fun toString(): String = "LowerBody"
            override fun toJoints(): List<List<Body>> =
                Hips().toJoints() + Leg(Side.LEFT).toJoints() + Leg(Side.RIGHT).toJoints()
        }
        /**
         * Returns four chains, with the hip pair both first and last.
         */
        class Legs : Group() {
            override fun toString(): String = "Legs"
            override fun toJoints(): List<List<Body>> =
                Hips().toJoints() + Leg(Side.RIGHT).toJoints() +
                        Leg(Side.LEFT).toJoints() + Hips().toJoints()
        }
        /**
         * Four chains, two per arm, left arm first.
         */
        class Arms : Group() {
            override fun toString(): String = "Arms"
            override fun toJoints(): List<List<Body>> =
                Arm(Side.LEFT).toJoints() + Arm(Side.RIGHT).toJoints()
        }
        /**
         * The constructor takes a non-null Side, so side!! cannot throw. The shoulder ends the
         * first chain and starts the second, which links the arm to the torso.
         */
        class Arm(side: Side) : Group(side) {
            override fun toString(): String = "$side Arm"
            override fun toJoints(): List<List<Body>> =
                listOf(
                    listOf(Body.Index(side!!), Body.Elbow(side), Body.Shoulder(side)),
                    listOf(Body.Shoulder(side), Body.Hip(side))
                )
        }
        class ArmToWrist(side: Side) : Group(side) {
            override fun toString(): String = "$side ArmToWrist"
            override fun toJoints(): List<List<Body>> =
                listOf(
                    listOf(Body.Wrist(side!!), Body.Elbow(side), Body.Shoulder(side)),
                    listOf(Body.Shoulder(side), Body.Hip(side))
                )
        }
        class ArmNoElbow(side: Side) : Group(side) {
            override fun toString(): String = "$side ArmNoElbow"
            override fun toJoints(): List<List<Body>> =
                listOf(
                    listOf(Body.Wrist(side!!), Body.Shoulder(side)),
                    listOf(Body.Shoulder(side), Body.Hip(side))
                )
        }
        class StraightArm(side: Side) : Group(side) {
            override fun toString(): String = "$side StraightArm"
            override fun toJoints(): List<List<Body>> =
                listOf(
                    listOf(Body.Elbow(side!!), Body.Shoulder(side)),
                    listOf(Body.Shoulder(side), Body.Hip(side))
                )
        }
        class Leg(side: Side) : Group(side) {
            override fun toString(): String = "$side Leg"
            override fun toJoints(): List<List<Body>> =
                listOf(listOf(Body.Ankle(side!!), Body.Knee(side), Body.Hip(side)))
        }

        /**
         * Wrist appears twice, so this single five-entry chain runs thumb → wrist → index and then
         * back through the wrist to the pinky.
         */
        class Hand(side: Side) : Group(side) {
            override fun toString(): String = "$side Hand"
            override fun toJoints(): List<List<Body>> =
                listOf(
                    listOf(
                        Body.Thumb(side!!),
                        Body.Wrist(side),
                        Body.Index(side),
                        Body.Wrist(side),
                        Body.Pinky(side)
                    )
                )
        }
        /**
         * None relies on this default and yields no chains.
         */
        open fun toJoints(): List<List<Body>> = emptyList()

        companion object {
            // Same result as calling group.toJoints() directly.
            fun toJoints(group: Group): List<List<Body>> =
                group.toJoints()

            // Builds new instances on each call (9 entries; allLimbs has 20). Elbows, Knees, Legs
            // and Arms are in neither list.
            fun commonLimbs(): List<Group> =
                listOf(
                    None(),
                    WholeBody(),
                    UpperBody(),
                    LowerBody(),
                    Shoulders(),
                    Arm(Side.LEFT),
                    Arm(Side.RIGHT),
                    Leg(Side.LEFT),
                    Leg(Side.RIGHT),
                )

            fun allLimbs(): List<Group> =
                listOf(
                    None(),
                    WholeBody(),
                    UpperBody(),
                    StraightArmsUpperBody(),
                    ToWristsUpperBody(),
                    Shoulders(),
                    Arm(Side.LEFT),
                    ArmToWrist(Side.LEFT),
                    Hand(Side.LEFT),
                    ArmNoElbow(Side.LEFT),
                    StraightArm(Side.LEFT),
                    Arm(Side.RIGHT),
                    ArmToWrist(Side.RIGHT),
                    Hand(Side.RIGHT),
                    ArmNoElbow(Side.RIGHT),
                    StraightArm(Side.RIGHT),
                    LowerBody(),
                    Hips(),
                    Leg(Side.LEFT),
                    Leg(Side.RIGHT),
                )
        }
    }

    // MARK: - Face

    enum class Face(val value: Int) {
        /**
         * The Int in value is separate from the ordinal, so reordering these constants does not
         * change it.
         */
        USER_FACE_FOREHEAD(10),
        USER_FACE_CHIN(152),
        USER_FACE_LEFT_EAR(93),
        USER_FACE_RIGHT_EAR(323),
        USER_FACE_NOSE(4);

        companion object {
            /**
             * Only four keys are recognised. USER_FACE_NOSE has no key, so parse never returns it,
             * and any other string gives null.
             */
            fun parse(rawValue: String): Face? = when (rawValue) {
                "userFaceChin" -> USER_FACE_CHIN
                "userFaceRightEar" -> USER_FACE_RIGHT_EAR
                "userFaceLeftEar" -> USER_FACE_LEFT_EAR
                "userFaceForehead" -> USER_FACE_FOREHEAD
                else -> null
            }
        }
    }

    // MARK: - Hands

    enum class Hand {
        /**
         * Declaration order fixes the ordinals, from 0 (WRIST) to 20 (PINKY_FINGER_TIP). Inserting
         * or reordering constants shifts both the ordinals and the order of values().
         */
        WRIST,
        THUMB_CMC,
        THUMB_MCP,
        THUMB_IP,
        THUMB_TIP,
        INDEX_FINGER_MCP,
        INDEX_FINGER_PIP,
        INDEX_FINGER_DIP,
        INDEX_FINGER_TIP,
        MIDDLE_FINGER_MCP,
        MIDDLE_FINGER_PIP,
        MIDDLE_FINGER_DIP,
        MIDDLE_FINGER_TIP,
        RING_FINGER_MCP,
        RING_FINGER_PIP,
        RING_FINGER_DIP,
        RING_FINGER_TIP,
        PINKY_FINGER_MCP,
        PINKY_FINGER_PIP,
        PINKY_FINGER_DIP,
        PINKY_FINGER_TIP;

        companion object {
            /**
             * Each key equals its constant's name, so this behaves like valueOf(rawValue), except
             * that unknown input gives null instead of throwing IllegalArgumentException.
             */
            fun parse(rawValue: String): Hand? = when(rawValue) {
                "WRIST" -> WRIST
                "THUMB_CMC" -> THUMB_CMC
                "THUMB_MCP" -> THUMB_MCP
                "THUMB_IP" -> THUMB_IP
                "THUMB_TIP" -> THUMB_TIP
                "INDEX_FINGER_MCP" -> INDEX_FINGER_MCP
                "INDEX_FINGER_PIP" -> INDEX_FINGER_PIP
                "INDEX_FINGER_DIP" -> INDEX_FINGER_DIP
                "INDEX_FINGER_TIP" -> INDEX_FINGER_TIP
                "MIDDLE_FINGER_MCP" -> MIDDLE_FINGER_MCP
                "MIDDLE_FINGER_PIP" -> MIDDLE_FINGER_PIP
                "MIDDLE_FINGER_DIP" -> MIDDLE_FINGER_DIP
                "MIDDLE_FINGER_TIP" -> MIDDLE_FINGER_TIP
                "RING_FINGER_MCP" -> RING_FINGER_MCP
                "RING_FINGER_PIP" -> RING_FINGER_PIP
                "RING_FINGER_DIP" -> RING_FINGER_DIP
                "RING_FINGER_TIP" -> RING_FINGER_TIP
                "PINKY_FINGER_MCP" -> PINKY_FINGER_MCP
                "PINKY_FINGER_PIP" -> PINKY_FINGER_PIP
                "PINKY_FINGER_DIP" -> PINKY_FINGER_DIP
                "PINKY_FINGER_TIP" -> PINKY_FINGER_TIP
                else -> null
            }
        }
    }

    enum class HandGroup {
        NONE, HAND, FINGERS;

        /**
         * HAND gives five 5-point chains, each starting at WRIST, so the wrist appears five times.
         * FINGERS gives the same five fingers as 4-point chains without the wrist. NONE gives no
         * chains.
         */
        fun toJoints(): List<List<Hand>> =
            when(this) {
                NONE -> emptyList()
                HAND -> listOf(
                    listOf(Hand.WRIST, Hand.THUMB_CMC, Hand.THUMB_MCP, Hand.THUMB_IP, Hand.THUMB_TIP),
                    listOf(Hand.WRIST, Hand.INDEX_FINGER_MCP, Hand.INDEX_FINGER_PIP, Hand.INDEX_FINGER_DIP, Hand.INDEX_FINGER_TIP),
                    listOf(Hand.WRIST, Hand.MIDDLE_FINGER_MCP, Hand.MIDDLE_FINGER_PIP, Hand.MIDDLE_FINGER_DIP, Hand.MIDDLE_FINGER_TIP),
                    listOf(Hand.WRIST, Hand.RING_FINGER_MCP, Hand.RING_FINGER_PIP, Hand.RING_FINGER_DIP, Hand.RING_FINGER_TIP),
                    listOf(Hand.WRIST, Hand.PINKY_FINGER_MCP, Hand.PINKY_FINGER_PIP, Hand.PINKY_FINGER_DIP, Hand.PINKY_FINGER_TIP),
                )
                FINGERS -> listOf(
                    listOf(Hand.THUMB_CMC, Hand.THUMB_MCP, Hand.THUMB_IP, Hand.THUMB_TIP),
                    listOf(Hand.INDEX_FINGER_MCP, Hand.INDEX_FINGER_PIP, Hand.INDEX_FINGER_DIP, Hand.INDEX_FINGER_TIP),
                    listOf(Hand.MIDDLE_FINGER_MCP, Hand.MIDDLE_FINGER_PIP, Hand.MIDDLE_FINGER_DIP, Hand.MIDDLE_FINGER_TIP),
                    listOf(Hand.RING_FINGER_MCP, Hand.RING_FINGER_PIP, Hand.RING_FINGER_DIP, Hand.RING_FINGER_TIP),
                    listOf(Hand.PINKY_FINGER_MCP, Hand.PINKY_FINGER_PIP, Hand.PINKY_FINGER_DIP, Hand.PINKY_FINGER_TIP),
                )
            }

        companion object {
            /**
             * Takes null. Null, unknown keys and other casings such as "Hand" all fall back to
             * NONE instead of failing.
             */
            fun parse(rawValue: String?): HandGroup = when(rawValue) {
                "hand" -> HAND
                "fingers" -> FINGERS
                else -> NONE
            }
        }
    }

    // MARK: - Landmarks

    private fun landmark(index: Int, landmarks: List<LandmarkProto.Landmark>): Point3d {
        // Apply aspect of camera view onto mp coordinate system
        val landmark = landmarks[index]
        // The raw y is passed on, and the third argument is y scaled by cameraAspectY; e.g. y =
        // 0.5 with cameraAspectY = 2 gives 1.0. visibility and presence are copied through. An
        // index at or beyond the list size throws IndexOutOfBoundsException.
        return Point3d(
            landmark.x,
            landmark.y,
            landmark.y * cameraAspectY,
            landmark.z,
            landmark.visibility,
            landmark.presence,
        )
    }

    /**
     * Needs at least 33 pose entries; any extras are ignored. Positions in the result equal
     * mediaPipeArrayIndex values, so result[23] is the left hip.
     */
    fun allLandmarksForBody(): List<Point3d> =
        // There should be 33 points in mp array (from 0 to 32)
        (0..32).map { landmark(it, poseLandmarks) }

    /**
     * A real joint is read at its index. A synthetic joint is resolved from its two components.
     */
    fun landmarkForBody(joint: Body): Point3d {
        val index = joint.mediaPipeArrayIndex
        return if (index != null)
            landmark(index, poseLandmarks)
        else {
            // The !! would throw only for a Body with neither an index nor components, which the
            // two getters rule out for every current subclass.
            val components = joint.metaComponents!!
            val c1 = components[0]
            val c2 = components[1]
            // For MidHip, this reads indices 23 and 24 and combines them with Point3d.midPoint.
            landmark(c1.mediaPipeArrayIndex!!, poseLandmarks)
                .midPoint(landmark(c2.mediaPipeArrayIndex!!, poseLandmarks))
        }
    }

    // The side whose shoulder has the smaller z value in mp coordinates
    val closestSide: Side get() {
        // Nothing is cached: each access reads both shoulders again.
        val left = landmarkForBody(Body.Shoulder(Side.LEFT))
        val right = landmarkForBody(Body.Shoulder(Side.RIGHT))
        // Equal z values give RIGHT.
        return if (left.z < right.z) Side.LEFT else Side.RIGHT
    }

    fun getShouldersRotation(): Float {
        val leftShoulder = landmarkForBody(Body.Shoulder(Side.LEFT))
        val rightShoulder = landmarkForBody(Body.Shoulder(Side.RIGHT))

        // The x difference is the first argument and the z difference the second, so the angle is
        // measured in the x–z plane from the z axis. E.g. left x 0.6, right x 0.4, equal z gives
        // atan2(0.2, 0), which is 90 degrees.
        val radians = atan2(leftShoulder.x - rightShoulder.x,
            leftShoulder.z - rightShoulder.z)
        // Taking atan2 in degrees, (-180, 180] shifts to (-270, 90]; the example above becomes 0
        // for shoulders level in depth.
        val degrees = radians.radiansToDegrees() - 90.0f

        // Values in [-270, -180) are raised by 360 into [90, 180), so the result lies in [-180,
        // 180). E.g. dx = -0.2 and dz = -0.2 give -135, then -225, then 135.
        return if (-180.0f > degrees && degrees >= -270f) {
            degrees + 360.0f
        } else {
            degrees
        }
    }

    val bodyHorizontalOrVertical: Measures.BodyPosition
        get() {
            // Uses the hip and shoulder on the nearer side, recomputed on each access.
            val side = closestSide
            val hip = landmarkForBody(Body.Hip(side))
            val shoulder = landmarkForBody(Body.Shoulder(side))
            // Angle of the shoulder-hip line against the horizon
            val angle = PoseFunctions.shoulderHipHorizonAngle(shoulder, hip)
            // An angle of exactly 45 counts as HORIZONTAL; only angles above 45 give VERTICAL.
            return if (angle > 45.0f) Measures.BodyPosition.VERTICAL else Measures.BodyPosition.HORIZONTAL
        }
}
