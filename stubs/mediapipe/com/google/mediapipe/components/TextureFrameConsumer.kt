// Stand-in for MediaPipe's frame consumer interface, which no registry here serves.
package com.google.mediapipe.components

import com.google.mediapipe.framework.TextureFrame

interface TextureFrameConsumer {
    fun onNewFrame(frame: TextureFrame)
}
