/*
 * Reads the named asset's bytes and hands them to TreeEnsemble.parse, printing the stack trace and
 * returning null on any exception.
 */
package ai.belvitec.core

import android.content.Context
import com.google.mediapipe.framework.AndroidAssetUtil

fun loadTreeEnsemble(context: Context, assetName: String): TreeEnsemble? {
    return try {
        TreeEnsemble.parse(AndroidAssetUtil.getAssetBytes(context.assets, assetName))
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
