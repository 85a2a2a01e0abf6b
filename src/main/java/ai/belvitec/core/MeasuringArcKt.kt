@file:JvmName("MeasuringArcKt")

package ai.belvitec.core

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sqrt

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
