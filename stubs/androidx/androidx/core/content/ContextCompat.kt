// Stand-in for androidx.core's ContextCompat, which no registry here serves: it hands on to the
// platform's own call.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
