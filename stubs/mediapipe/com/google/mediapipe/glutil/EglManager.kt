// Stand-in for MediaPipe's EGL context holder. No GPU or EGL display exists on the JVM host, so it
// holds no context: the converter and the stand-in graph need none, and release has nothing to free.
package com.google.mediapipe.glutil

class EglManager(parentContext: Any?) {
    val context: Any? = parentContext
    val nativeContext: Long = 0L

    fun release() {}
}
