package ai.belvitec.core

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.sqrt

object PoseFunctions {
    // angle between shoulder and horizon for yaw for arms
    fun shoulderHipHorizonAngle(shoulder: Point3d, hip: Point3d): Float {
        // image needs to be correct aspect not iphone or android reverse
        val sinAlpha = kotlin.math.abs(shoulder.cameraAspectY - hip.cameraAspectY) / shoulder.xyDistance(hip)
        return (asin(sinAlpha) * 180.0f / PI).toFloat()
    }

    // angle between three points; without c, the angle is measured against the horizontal through b
    fun angleBetweenPoints(a: Point3d, b: Point3d, c: Point3d?): Float {
        val cX = c?.x ?: a.x
        val cY = c?.cameraAspectY ?: b.cameraAspectY

        // Calculate vectors ba and bc
        val baX = a.x - b.x
        val baY = a.cameraAspectY - b.cameraAspectY
        val bcX = cX - b.x
        val bcY = cY - b.cameraAspectY

        // Calculate the dot product of ba and bc
        val dotProduct = (baX * bcX + baY * bcY)

        // Calculate the magnitudes of ba and bc
        val baMagnitude = sqrt(baX * baX + baY * baY)
        val bcMagnitude = sqrt(bcX * bcX + bcY * bcY)

        // Calculate the cosine of the angle
        val cosineAngle = dotProduct / (baMagnitude * bcMagnitude)

        // Calculate the angle in radians
        val angleRadians = acos(cosineAngle)

        // Convert the angle to degrees
        return (angleRadians * 180.0f / PI).toFloat()
    }
}
