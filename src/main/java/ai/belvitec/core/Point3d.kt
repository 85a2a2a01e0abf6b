/*
 * Holds one landmark with normalized x/y, a separate aspect-scaled y, depth and two confidence
 * scores, and provides pixel mapping, distances and component-wise arithmetic. Distances use
 * cameraAspectY, except xyDistanceWorld, which uses raw y.
 */
package ai.belvitec.core

import android.graphics.PointF
import android.util.Size

/**
 * _x_ and _y_ are normalized: [0.0, 1.0] for camera aspect
 */
data class Point3d(val x: Float, val y: Float, val cameraAspectY: Float, val z: Float, val visibility: Float, val presence: Float) {
    /**
     * Mirroring maps x to width minus x·width, so x=0.25 at width 400 gives 300 instead of 100.
     */
    fun cgPoint(scaledTo: Size, flippedHorizontally: Boolean = false) =
        PointF(
            if (flippedHorizontally)
                scaledTo.width - (x * scaledTo.width)
            else
                x * scaledTo.width,
            y * scaledTo.height)

    fun xyDistance(p2: Point3d) =
        Math.sqrt( ((x - p2.x) * (x - p2.x) + (cameraAspectY - p2.cameraAspectY) * (cameraAspectY - p2.cameraAspectY)).toDouble()).toFloat()

    /**
     * Square root of the squared difference is just the absolute cameraAspectY gap: 0.3 and 0.5
     * give 0.2.
     */
    fun yDistance(p2: Point3d) =
        Math.sqrt(((cameraAspectY - p2.cameraAspectY) * (cameraAspectY - p2.cameraAspectY)).toDouble()).toFloat()

    fun xyDistanceWorld(p2: Point3d) =
        Math.sqrt( ((x - p2.x) * (x - p2.x) + (y - p2.y) * (y - p2.y)).toDouble()).toFloat()

    fun midPoint(p2: Point3d) =
        Point3d((x + p2.x) / 2,
                (y + p2.y) / 2,
                (cameraAspectY + p2.cameraAspectY) / 2,
                (z + p2.z) / 2,
                (visibility + p2.visibility) / 2,
                (presence + p2.presence) / 2
        )

    /**
     * Coordinates are summed, but visibility and presence are averaged.
     */
    operator fun plus(p2: Point3d) =
        Point3d(x + p2.x, y + p2.y, cameraAspectY + p2.cameraAspectY, z + p2.z,
            (visibility + p2.visibility) / 2,
            (presence + p2.presence) / 2)

    operator fun minus(p2: Point3d) =
        Point3d(x - p2.x, y - p2.y, cameraAspectY - p2.cameraAspectY, z - p2.z,
            (visibility + p2.visibility) / 2,
            (presence + p2.presence) / 2
        )
}
