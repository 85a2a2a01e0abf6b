package ai.belvitec.core

import android.graphics.Color
import java.util.Objects

/**
 * Represents BelviTec Features.
 *
 * A [Feature] describes a BelviTec object that can be displayed on top of the camera image.
 */
sealed class Feature(val style: Style) {

    class Overlay internal constructor(val group: Landmarks.Group, style: Style = Style()) : Feature(style)
    class ShowPoints internal constructor(style: Style = Style()) : Feature(style)
    class Fitness internal constructor(val feature: FitnessFeature, style: Style = Style()) : Feature(style)
    /**
     * The outer type is named in full because this nested RangeOfMotion shadows
     * ai.belvitec.core.RangeOfMotion inside Feature.
     */
    class RangeOfMotion internal constructor(val inner: ai.belvitec.core.RangeOfMotion, style: Style = Style()) : Feature(style)

    /**
     * An angle measurement feature that measures an angle between body landmarks.
     *
     * @param origin Landmarks.Body that serves as the origin of the angle.
     * @param p1 Landmarks.Body that, together with the origin, defines the first side of the angle.
     * @param p2 Landmarks.Body that serves as the end of the angle, or null.
     */
    class MeasureAngleBody internal constructor(val origin: Landmarks.Body, val p1: Landmarks.Body, val p2: Landmarks.Body?, val clockwiseDirection: Boolean, style: Style = Style()) : Feature(style)

    /**
     * An angle measurement feature that measures an angle between face landmarks.
     *
     * @param origin FaceLandmark that serves as the origin of the angle.
     * @param p1 FaceLandmark that, together with the origin, defines the angle.
     */
    class MeasureAngleFace internal constructor(val origin: Landmarks.Face, val p1: Landmarks.Face, val clockwiseDirection: Boolean, style: Style = Style()) : Feature(style)

    /**
     * A feature that lets you draw a box, and conditionally check if your keypoints are inside.
     *
     * @param edgeInsets How far from the edge you want the box to be.
     * @param limb Which keypoint you want to test.
     * @param style A feature style. Notice that conditionalColors has been overridden to give reasonable defaults for this use case.
     */
    class Inside internal constructor(
        val edgeInsets: RelativeEdgeInsets,
        val limb: Landmarks.Group,
        style: Style = Style(
            color = Color.valueOf(Color.RED),
            cornerRadius = 12f,
            conditionalColors = listOf(
                Style.ConditionalColor(min = 1f, max = null, color = Color.valueOf(Color.GREEN))
            )
        )
    ) : Feature(style)

    /**
     * Copies every field but the style into a new instance of the same subclass. Since hashCode
     * and equals skip the style, the result equals this feature. A new subclass needs a branch
     * here, in displayString, in hashCode and in equals.
     */
    fun restyled(newStyle: Style): Feature {
        return when (this) {
            is Overlay -> Overlay(this.group, newStyle)
            is ShowPoints -> ShowPoints(newStyle)
            is MeasureAngleBody -> MeasureAngleBody(origin, p1, p2, clockwiseDirection, newStyle)
            is MeasureAngleFace -> MeasureAngleFace(origin, p1, clockwiseDirection, newStyle)
            is RangeOfMotion -> RangeOfMotion(inner, newStyle)
            is Inside -> Inside(edgeInsets, limb, newStyle)
            is Fitness -> Fitness(feature, newStyle)
        }
    }

    /**
     * Angle features give an empty string. A RangeOfMotion gives its inner longDisplayTitle
     * followed by " Range of Motion".
     */
    fun displayString(): String = when (this) {
        is Overlay -> this.group.toString()
        is ShowPoints -> "All Points"
        is MeasureAngleBody -> ""
        is MeasureAngleFace -> ""
        is RangeOfMotion -> inner.longDisplayTitle + " Range of Motion"
        is Inside -> limb.toString() + " Inside Box"
        is Fitness -> feature.displayTitle
    }


    // The style is left out, so restyled features hash and compare alike.
    override fun hashCode(): Int = when (this) {
        is Overlay -> Objects.hash("overlay", group.hashCode())
        is ShowPoints -> Objects.hash("showPoints")
        is MeasureAngleBody -> Objects.hash("measureAngleBody", origin.hashCode(), p1.hashCode(), p2.hashCode(), clockwiseDirection.hashCode())
        is MeasureAngleFace -> Objects.hash("measureAngleFace", origin.hashCode(), p1.hashCode(), clockwiseDirection.hashCode())
        is RangeOfMotion -> Objects.hash("rangeOfMotion", inner.hashCode())
        is Inside -> Objects.hash("inside", edgeInsets.hashCode(), limb.hashCode())
        is Fitness -> Objects.hash("fitness", feature.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Feature) {
            return false
        }
        // Features of different subclasses are never equal, even when their hashes match.
        if (javaClass != other.javaClass) {
            return false
        }
        // Within one subclass, the fields that hashCode reads are compared, so the style is never
        // compared.
        return when (this) {
            is Overlay -> other is Overlay && group == other.group
            is ShowPoints -> true
            is MeasureAngleBody -> other is MeasureAngleBody && origin == other.origin && p1 == other.p1 && p2 == other.p2 && clockwiseDirection == other.clockwiseDirection
            is MeasureAngleFace -> other is MeasureAngleFace && origin == other.origin && p1 == other.p1 && clockwiseDirection == other.clockwiseDirection
            is RangeOfMotion -> other is RangeOfMotion && inner == other.inner
            is Inside -> other is Inside && edgeInsets == other.edgeInsets && limb == other.limb
            is Fitness -> other is Fitness && feature == other.feature
        }
    }
}
