package ai.belvitec.example

import ai.belvitec.core.BelviTec
import ai.belvitec.core.BelviTecThresholdCounter
import ai.belvitec.core.Feature
import ai.belvitec.core.FitnessFeature
import ai.belvitec.core.Landmarks
import ai.belvitec.core.RangeOfMotion
import ai.belvitec.core.RelativeEdgeInsets
import ai.belvitec.core.Side
import ai.belvitec.core.Status
import android.graphics.Bitmap
import android.util.Size
import com.google.mediapipe.framework.Graph
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host app's part, run under Robolectric as the Android host: a camera and a display
 * stand-in, four features, and poses queued for the stand-in pose engine. Run it with
 * `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class BelviTecExample {

    @Test
    fun run() {
        val belviTec = BelviTec(RuntimeEnvironment.getApplication(), "example-sdk-key")
        val overlay = DisplayStandIn(RuntimeEnvironment.getApplication(), 480, 640)
        belviTec.setOverlayView(overlay)

        val squats = Feature.Fitness(FitnessFeature.Squats)
        val features = arrayOf(
            squats,
            Feature.RangeOfMotion(RangeOfMotion.Knee(Side.LEFT, true)),
            Feature.Inside(RelativeEdgeInsets(0.05f, 0.05f, 0.05f, 0.05f), Landmarks.Group.WholeBody()),
            Feature.Overlay(Landmarks.Group.Arms()),
        )
        val counter = BelviTecThresholdCounter()
        var lastOverlay: Bitmap? = null

        listOf(Poses.standing(), Poses.squatting(), Poses.standing()).forEach(Graph::queuePose)

        belviTec.start(features, onStart = { println("BelviTec started") }) { status, _, readings, feedback, _ ->
            val read = readings.entries.joinToString { (feature, result) -> "${feature.displayString()} = ${result?.stringValue} (%.2f)".format(result?.value) }
            val advice = feedback.values.joinToString { it?.displayString.orEmpty() }
            readings[squats]?.let { counter.count(it.value) }
            // The overlay is copied only on success, because a later NoPersonFound frame clears it
            // to transparent. If no frame succeeds, lastOverlay stays null and the save below
            // throws.
            if (status is Status.Success) lastOverlay = overlay.bitmap.copy(Bitmap.Config.ARGB_8888, false)
            val shown = if (status is Status.Success) status else status.javaClass.simpleName
            println("$shown | $read | $advice | squat reps ${counter.state.count}")
        }
        val camera = CameraStandIn(belviTec)
        // This call lays the overlay out at 480 x 640 (upscale 1) and sets the frame size and
        // aspect that every Landmarks needs. Frames before it would meet a null size.
        belviTec.onCameraStarted(false, Size(480, 640), 1f)
        // The 45 frames are 1.5 s of camera time, 33,333,333 ns apart whatever the sleep; the 33
        // ms sleep only keeps wall time close to camera time.
        repeat(45) {
            camera.frame()
            Thread.sleep(33)
        }
        belviTec.stop()

        File("target/example-overlay.png").outputStream().use {
            lastOverlay!!.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Squat reps: ${counter.state.count}; overlay written to target/example-overlay.png")
    }
}
