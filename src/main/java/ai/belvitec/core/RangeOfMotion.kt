/*
 * Describes a joint exercise as a sealed set of joint kinds, each fixed to a rotation direction
 * and, for the paired joints, a Side. Callers read the two display titles or ask aliasFeature for
 * the angle Feature to measure, which passes the joint's own landmarks together with its direction
 * and the given Style. Equality rests on longDisplayTitle, and hashCode hashes the same joint
 * name, side and direction, so equal objects hash alike and instances can serve as map keys or set
 * members.
 */
package ai.belvitec.core

import java.util.Objects

/**
 * Every subclass constructor is internal, so instances can be made only inside this module;
 * clockwiseDirection is kept here and read by both titles and by aliasFeature.
 */
sealed class RangeOfMotion(val clockwiseDirection: Boolean) {

    /**
     * Neck and Back take no Side, so each has exactly two distinct values, one per direction.
     */
    class Neck internal constructor(clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    class Shoulder internal constructor(val side: Side, clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    class Elbow internal constructor(val side: Side, clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    class Hip internal constructor(val side: Side, clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    class Back internal constructor(clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    class Knee internal constructor(val side: Side, clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    class Ankle internal constructor(val side: Side, clockwiseDirection: Boolean) : RangeOfMotion(clockwiseDirection)

    /**
     * Drops side and direction, so Left and Right Knee in either direction all give Knee.
     */
    val shortDisplayTitle: String
        get() {
            return when (this) {
                is Neck -> {
                    "Neck"
                }
                is Shoulder -> {
                    "Shoulder"
                }
                is Elbow -> {
                    "Elbow"
                }
                is Hip -> {
                    "Hip"
                }
                is Back -> {
                    "Back"
                }
                is Knee -> {
                    "Knee"
                }
                is Ankle -> {
                    "Ankle"
                }
            }
        }

    /**
     * Joins side, joint name and direction: Knee(RIGHT, false) gives Right Knee Anticlockwise,
     * because Side.toString returns Right.
     */
    val longDisplayTitle: String
        get() {
            return when (this) {
                is Neck -> {
                    "Neck " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
                is Shoulder -> {
                    "$side Shoulder " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
                is Elbow -> {
                    "$side Elbow " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
                is Hip -> {
                    "$side Hip " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
                is Back -> {
                    "Back " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
                is Knee -> {
                    "$side Knee " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
                is Ankle -> {
                    "$side Ankle " + if (clockwiseDirection) "Clockwise" else "Anticlockwise"
                }
            }
        }

    /**
     * Maps each joint to an angle measured at origin toward p1 and, where given, p2.
     */
    fun aliasFeature(style: Style): Feature? = when (this) {
        is Neck -> {
            // Only the neck is measured on face landmarks, from chin toward forehead, with no
            // second point passed.
            Feature.MeasureAngleFace(
                    origin = Landmarks.Face.USER_FACE_CHIN,
                    p1 = Landmarks.Face.USER_FACE_FOREHEAD,
                    clockwiseDirection = clockwiseDirection,
                    style = style,
            )
        }
        is Shoulder -> {
            // Each limb joint is the vertex, with its two neighbours on the same side as p1 and
            // p2: here elbow and hip around the shoulder.
            Feature.MeasureAngleBody(
                    origin = Landmarks.Body.Shoulder(side),
                    p1 = Landmarks.Body.Elbow(side),
                    p2 = Landmarks.Body.Hip(side),
                    clockwiseDirection = clockwiseDirection,
                    style = style,
            )
        }
        is Elbow -> {
            Feature.MeasureAngleBody(
                    origin = Landmarks.Body.Elbow(side),
                    p1 = Landmarks.Body.Shoulder(side),
                    p2 = Landmarks.Body.Wrist(side),
                    clockwiseDirection = clockwiseDirection,
                    style = style,
            )
        }
        is Hip -> {
            // The hip angle opens between the trunk toward the shoulder and the thigh toward the
            // knee.
            Feature.MeasureAngleBody(
                    origin = Landmarks.Body.Hip(side),
                    p1 = Landmarks.Body.Shoulder(side),
                    p2 = Landmarks.Body.Knee(side),
                    clockwiseDirection = clockwiseDirection,
                    style = style
            )
        }
        is Back -> {
            // Back uses the midpoints of both hips and both shoulders and leaves p2
            // null, so only one line from mid-hip to mid-shoulder is given.
            Feature.MeasureAngleBody(
                    origin = Landmarks.Body.MidHip(),
                    p1 = Landmarks.Body.MidShoulder(),
                    p2 = null,
                    clockwiseDirection = clockwiseDirection,
                    style = style
            )
        }
        is Knee -> {
            Feature.MeasureAngleBody(
                    origin = Landmarks.Body.Knee(side),
                    p1 = Landmarks.Body.Hip(side),
                    p2 = Landmarks.Body.Ankle(side),
                    clockwiseDirection = clockwiseDirection,
                    style = style
            )
        }
        is Ankle -> {
            // The ankle uses the knee and the foot index, so the angle spans shin and foot.
            Feature.MeasureAngleBody(
                    origin = Landmarks.Body.Ankle(side),
                    p1 = Landmarks.Body.Knee(side),
                    p2 = Landmarks.Body.FootIndex(side),
                    clockwiseDirection = clockwiseDirection,
                    style = style
            )
        }
    }

    /**
     * Hashes the joint name with side and direction, the same facts longDisplayTitle encodes, so
     * objects equal by title always get the same hash.
     */
    override fun hashCode(): Int {
        return when (this) {
            is Neck -> Objects.hash("Neck", clockwiseDirection)
            is Shoulder -> Objects.hash("Shoulder", side, clockwiseDirection)
            is Elbow -> Objects.hash("Elbow", side, clockwiseDirection)
            is Hip -> Objects.hash("Hip", side, clockwiseDirection)
            is Back -> Objects.hash("Back", clockwiseDirection)
            is Knee -> Objects.hash("Knee", side, clockwiseDirection)
            is Ankle -> Objects.hash("Ankle", side, clockwiseDirection)
        }
    }

    /**
     * Apart from identity, equality compares longDisplayTitle, which names the joint, side and
     * direction, so any field added to a subclass must also be added to it and to hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is RangeOfMotion) {
            return false
        } else {
            // Titles differ across joint kinds, so two different subclasses never compare equal,
            // and same-kind instances match only when side and direction agree.
            longDisplayTitle == other.longDisplayTitle
        }
    }
}
