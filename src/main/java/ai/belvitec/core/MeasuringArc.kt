package ai.belvitec.core

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Arc defined by an origin and two points p1 and p2, measuring the angle between
 * the line from origin to p1 and the line from origin to p2.
 */
data class MeasuringArc(
    val origin: PointF,
    val p1: PointF,
    val p2: PointF,

    val onlyArc: Boolean = false,
    val isFrontCamera: Boolean,
    val format:String = "%.0f°",
    val cappedAt: Float? = null,
    val cappedFormat: String? = null,

    /**
     * Ratio of the arc radius to the distance between the origin and the closest of the two points
     */
    val angleRatio: Float = 0.6f
) {

    val p2IsIgnored: Boolean
        get() = p2.x == origin.x && p2.y == p1.y

    /**
     * Distances 100 and 200 with the default ratio give 0.6 * 100 = 60.
     */
    val arcRadius: Float
        get() = angleRatio * minAngleRadius

    val displayAngle: Float
        get() = abs(delta)

    val valueDisplayText: String
        get() {
            // Exact float equality, so cappedFormat applies only when the angle equals cappedAt
            // exactly. A null cappedAt never matches.
            return if (cappedFormat != null && displayAngle == cappedAt) {
                String.format(cappedFormat, displayAngle)
            } else {
                String.format(format, displayAngle)
            }
        }

    /**
     * Zero when either point coincides with origin, which also makes arcRadius 0.
     */
    val minAngleRadius: Float
        get() = min(origin.distance(p1), origin.distance(p2))
    val maxAngleRadius: Float
        get() = max(origin.distance(p1), origin.distance(p2))

    val delta: Float // angle between p1 and p2
    val startAngle: Float // angle between x-axis and p1 starting at origin

    // Angle between a vertical line going downward through p1 and a line through p1 and origin
    val startAngleVerticalOffsetP1: Float
    val labelVerticalOffsetDelta: Float // angle of labels simulating they startAt a vertical line going downward through origin
    var labelXComponent: Float
    var labelYComponent: Float

    init {
        val v1 = PointF(p1.x - origin.x, p1.y - origin.y)
        val v2 = PointF(p2.x - origin.x, p2.y - origin.y)

        // angle from p1 to p2 around origin, in degrees
        var clockwiseDelta = (atan2(v2.y, v2.x) - atan2(v1.y, v1.x)) * (180 / PI).toFloat()
        // Both branches keep delta in [-360, 0]. A positive difference d becomes d - 360 (90 →
        // -270), and a zero difference becomes -360 only when p1 is left of origin.
        if (p1.x < origin.x) { // LEFT HALF
            if (clockwiseDelta < 0) { // CW
                clockwiseDelta = clockwiseDelta
            } else { // CCW
                clockwiseDelta = -(360 - clockwiseDelta)
            }
        } else { // RIGHT HALF
            if (clockwiseDelta > 0) { // CCW
                clockwiseDelta = -(360 - clockwiseDelta)
            } else { // CW
                clockwiseDelta = clockwiseDelta
            }
        }
        delta = clockwiseDelta
        // sav := startAngleVector
        val sav1 = PointF(p1.x - origin.x, p1.y - origin.y)

        // angle between x-axis to p1 starting at origin (-180 to 180)
        val startAngleClockwise = atan2(sav1.y, sav1.x).radiansToDegrees()
        // atan2 gives (-180, 180]; adding 360 before % 360 maps this to [0, 360), e.g. -90 → 270.
        startAngle = (startAngleClockwise + 360) % 360 // 0-360 range

        /**
         * Vertical label rotation stuff
         */
        val p2VerticallyOrigin = PointF(origin.x, p1.y) // point vertically aligned with the origin and horizontally aligned with p1
        // A zero y is nudged just positive so a horizontal p1 still yields a defined angle near 0°
        // or 180°.
        val sav1Vertical = PointF(
            p1.x - origin.x,
            if (p1.y - origin.y == 0f) 0.00001f else p1.y - origin.y
        )
        // x is always 0 here, so without the nudge an equal y would give atan2(0, 0); the angle is
        // always about ±90°.
        val sav2Vertical = PointF(
            p2VerticallyOrigin.x - origin.x,
            if (p2VerticallyOrigin.y - origin.y == 0f) 0.00001f else p2VerticallyOrigin.y - origin.y
        )

        // Not normalised. For p1 level with origin on its right, this gives 90 - 0 = 90.
        var clockwiseVerticalDelta =
            (atan2(sav2Vertical.y, sav2Vertical.x) - atan2(sav1Vertical.y, sav1Vertical.x)) * (180 / PI).toFloat()
        if (origin.y < p1.y) { // the p1 is below the origin, we need to shift by 180 degrees
            clockwiseVerticalDelta += 180f
        }
        startAngleVerticalOffsetP1 = clockwiseVerticalDelta
        // Kotlin % keeps the dividend's sign, so this can stay negative; sin and cos below are
        // unaffected.
        labelVerticalOffsetDelta =
            (startAngleVerticalOffsetP1 + abs(this.delta) / 2) % 360

        // Measured from the vertical, so sin gives the horizontal share and cos the vertical
        // share.
        labelXComponent = sin(labelVerticalOffsetDelta.degreesToRadians())
        labelYComponent = cos(labelVerticalOffsetDelta.degreesToRadians())
    }

    // Position of the value label, placed just outside the arc
    fun labelPointFor(lineBounds: RectF, padding: Double): PointF {
        val xCentering = if (isFrontCamera) {
            (labelXComponent * lineBounds.width()) / 2
        } else {
            if (labelXComponent < 0) 0f else labelXComponent * lineBounds.width()
        }
        val yCentering = labelYComponent * lineBounds.height()
        // The factor 1.1 puts the label 10% beyond the arc radius, opposite the components' sign.
        return PointF(
            origin.x - ((1.1f * arcRadius) * labelXComponent) - xCentering,
            origin.y - ((1.1f * arcRadius) * labelYComponent) - yCentering
        )
    }
}

/**
 * PI → 180, PI / 2 → 90.
 */
fun Float.radiansToDegrees(): Float {
    // degrees = radians * (180 / PI)
    return this * 180f / PI.toFloat()
}

fun Float.degreesToRadians(): Float {
    // radians = degrees * (PI / 180)
    return this * PI.toFloat() / 180f
}

/**
 * Euclidean distance; never negative.
 */
fun PointF.distance(other: PointF): Float {
    return sqrt(
        (other.x - this.x).pow(2) +
                (other.y - this.y).pow(2)
    )
}
fun PointF.midPoint(other: PointF): PointF {
    return PointF(
        (this.x + other.x)/2,
        (this.y + other.y)/2
    )
}
/**
 * These return a new PointF and leave both operands unchanged, e.g. (1, 2) + (3, 4) = (4, 6).
 */
infix operator fun PointF.plus(other: PointF): PointF {
    return PointF(this.x + other.x, this.y + other.y)
}
infix operator fun PointF.minus(other: PointF): PointF {
    return PointF(this.x - other.x, this.y - other.y)
}
infix operator fun PointF.times(scalar: Float): PointF {
    return PointF(this.x * scalar, this.y * scalar)
}
