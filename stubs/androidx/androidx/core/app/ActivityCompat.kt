// Stand-in for androidx.core's ActivityCompat, which no registry here serves: it hands on to the
// platform's own call.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
