package ai.belvitec.core

import ai.belvitec.example.CameraStandIn
import ai.belvitec.example.DisplayStandIn
import ai.belvitec.example.Poses
import android.graphics.Color
import android.util.Size
import com.google.mediapipe.framework.Graph
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import licence.LicenceServerStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs in its own JVM, where api.vendor.example is the licence server's stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class LicenceCheckTest {

    @Test
    fun aRefusedKeyGivesSdkValidationErrorAndTheWatermark() {
        val server = LicenceServerStandIn.start()
        val context = RuntimeEnvironment.getApplication()
        val belviTec = BelviTec(context, "any-key")
        val overlay = DisplayStandIn(context, 480, 640)
        val camera = CameraStandIn(belviTec)
        val frames = LinkedBlockingQueue<Pair<Status, Map<Feature, FeatureResult?>>>()
        try {
            belviTec.setOverlayView(overlay)
            belviTec.start(arrayOf(Feature.Fitness(FitnessFeature.Squats))) { status, _, readings, _, _ -> frames.add(status to readings) }
            belviTec.onCameraStarted(false, Size(480, 640), 1f)

            var refused: Map<Feature, FeatureResult?>? = null
            val end = System.currentTimeMillis() + 10_000
            while (refused == null && System.currentTimeMillis() < end) {
                Graph.queuePose(Poses.standing())
                camera.frame()
                frames.poll(20, TimeUnit.MILLISECONDS)?.let { (status, readings) -> if (status == Status.SdkValidationError) refused = readings }
            }
            assertTrue(refused!!.isEmpty())
            // Scans the whole 480 by 640 overlay and counts the pixels whose alpha is exactly 204.
            val watermark = (0 until 640).sumOf { y -> (0 until 480).count { x -> Color.alpha(overlay.bitmap.getPixel(x, y)) == 204 } }
            assertTrue(watermark > 1000)
        } finally {
            belviTec.stop()
            server.stop(0)
        }
    }
}
