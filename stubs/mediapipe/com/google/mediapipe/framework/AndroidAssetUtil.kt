// Stand-in for MediaPipe's asset helper, which no registry here serves. There is no native side to
// hand the asset manager to, so assets are read through the AssetManager itself.
package com.google.mediapipe.framework

import android.content.Context
import android.content.res.AssetManager

object AndroidAssetUtil {

    @JvmStatic
    fun initializeNativeAssetManager(context: Context): Boolean = context.assets != null

    /** The whole asset; throws IOException when it is missing. */
    @JvmStatic
    fun getAssetBytes(assetManager: AssetManager, assetName: String): ByteArray =
        assetManager.open(assetName).use { it.readBytes() }
}
