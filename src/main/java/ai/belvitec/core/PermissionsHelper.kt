/*
 * Checks whether the app holds the camera permission and, if it does not, asks the system for it
 * with request code 0.
 */
package ai.belvitec.core

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

internal class PermissionsHelper {
    companion object {

        /** Returns true if permissions are granted, false otherwise */
        fun checkAndRequestCameraPermissions(context: Activity): Boolean {
            val hasPermissions = cameraPermissionsGranted(context)
            if (!hasPermissions) {
                ActivityCompat.requestPermissions(
                    context, arrayOf(Manifest.permission.CAMERA),
                    0
                )
            }
            // The result is the state before any prompt; the user's answer comes later through the
            // activity's permission callback, so false does not mean denied.
            return hasPermissions
        }

        fun cameraPermissionsGranted(context: Activity): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
