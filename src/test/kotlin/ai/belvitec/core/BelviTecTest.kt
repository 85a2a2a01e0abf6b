package ai.belvitec.core

import ai.belvitec.example.CameraStandIn
import ai.belvitec.example.DisplayStandIn
import ai.belvitec.example.Poses
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import android.view.SurfaceView
import com.google.mediapipe.framework.Graph
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The camera pipeline from start() to onFrame, joined as the example joins it. */
@RunWith(RobolectricTestRunner::class)
class BelviTecTest {
    /**
     * Holds one onFrame call, so tests can match on its status and then inspect its readings and
     * feedback.
     */
    class Frame(val status: Status, val readings: Map<Feature, FeatureResult?>, val feedback: Map<Feature, PoseFeedback?>)

    private val context = RuntimeEnvironment.getApplication()
    private val belviTec = BelviTec(context, "test-key")
    private val overlay = DisplayStandIn(context, 120, 160)
    private val camera = CameraStandIn(belviTec)
    private val frames = LinkedBlockingQueue<Frame>()
    private val squats = Feature.Fitness(FitnessFeature.Squats)
    private val inside = Feature.Inside(RelativeEdgeInsets(0.05f, 0.05f, 0.05f, 0.05f), Landmarks.Group.WholeBody())

    private fun start(vararg features: Feature) {
        belviTec.setOverlayView(overlay)
        belviTec.start(arrayOf(*features)) { status, _, readings, feedback, _ -> frames.add(Frame(status, readings, feedback)) }
        /**
         * The overlay is set before start, and onCameraStarted comes last. The view is then laid
         * out at 120 x 160 and Landmarks have a size before the first frame.
         */
        belviTec.onCameraStarted(false, Size(120, 160), 1f)
    }

    /** Feeds camera frames until one reports a status that [wanted] takes; null after 5 s. */
    private fun next(wanted: (Status) -> Boolean): Frame? {
        // Each turn sends one frame, then waits up to 10 ms, so frames keep coming while the
        // pipeline works. Statuses that don't match are dropped, and the 5 s limit turns a status
        // that never comes into null rather than a hang.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            camera.frame()
            frames.poll(10, TimeUnit.MILLISECONDS)?.let { if (wanted(it.status)) return it }
        }
        return null
    }

    private fun nextWithPose(): Frame? {
        Graph.queuePose(Poses.standing())
        return next { it is Status.Success }
    }

    @After
    fun stop() = belviTec.stop()

    @Test
    fun framesWithAPoseGiveSuccessWithTheReadings() {
        val knee = Feature.RangeOfMotion(RangeOfMotion.Knee(Side.LEFT, true))
        start(squats, inside, knee)
        val frame = nextWithPose()!!
        assertEquals(0f, frame.readings[squats]!!.value)
        assertEquals("100", frame.readings[inside]!!.stringValue)
        // The left hip at x 0.555 sits just off the knee and ankle at x 0.56, so the leg is just
        // short of straight.
        assertEquals("179°", frame.readings[knee]!!.stringValue)
    }

    @Test
    fun aLyingPoseGivesNoSquatsReadingButItsRequiredFeedback() {
        start(squats)
        Graph.queuePose(Poses.lying())
        val frame = next { it is Status.Success }!!
        assertNull(frame.readings[squats])
        val feedback = frame.feedback[squats]!!
        assertEquals("Stand up" to true, feedback.displayString to feedback.isRequired)
    }

    @Test
    fun framesWithoutAPoseGiveNoPersonFound() {
        start(squats)
        val frame = next { it == Status.NoPersonFound }!!
        assertTrue(frame.readings.isEmpty())
    }

    @Test
    fun updateSwitchesTheFeaturesRead() {
        start(squats)
        // The reading keys follow the feature array, so update replaces the features rather than
        // adding to them.
        assertEquals(setOf(squats), nextWithPose()!!.readings.keys)
        belviTec.update(arrayOf(inside))
        assertEquals(setOf(inside), nextWithPose()!!.readings.keys)
    }

    @Test
    fun stopEndsDeliveryAndResumeStartsItAgain() {
        start(squats)
        assertNotNull(nextWithPose())
        belviTec.stop()
        frames.clear()
        // Twenty frames and 200 ms give any output still in flight time to arrive, and none may.
        repeat(20) { camera.frame() }
        Thread.sleep(200)
        assertTrue(frames.isEmpty())

        belviTec.resume()
        assertNotNull(nextWithPose())
    }

    @Test
    fun theOverlayIsDrawnAtThePoseAndClearedWithoutOne() {
        start(Feature.Overlay(Landmarks.Group.Arms()), Feature.ShowPoints())
        assertNotNull(nextWithPose())
        // The standing pose's left elbow, at (0.61, 0.37) of the 120 x 160 view.
        assertEquals(255, Color.alpha(overlay.bitmap.getPixel(73, 59)))
        // Pixel (2, 2) is far from every landmark, so it stays transparent.
        assertEquals(0, Color.alpha(overlay.bitmap.getPixel(2, 2)))

        // Once the queued pose is used up, frames lead to NoPersonFound, which clears the whole
        // overlay, elbow included.
        assertNotNull(next { it == Status.NoPersonFound })
        assertEquals(0, Color.alpha(overlay.bitmap.getPixel(73, 59)))
    }

    @Test
    fun captureFrameCompositesTheOverlayAtTheCameraViewSize() {
        // The preview is solid red and the drawn view has one blue pixel on transparent. The
        // composite should therefore be blue only at (5, 5) and red elsewhere.
        val preview = DisplayStandIn(context, 40, 30).apply { bitmap.eraseColor(Color.RED) }
        val drawn = DisplayStandIn(context, 40, 30).apply { bitmap.setPixel(5, 5, Color.BLUE) }
        val captured = LinkedBlockingQueue<Bitmap>()
        BelviTec.captureFrame(preview, drawn) { captured.add(it) }
        val bitmap = captured.poll(5, TimeUnit.SECONDS)!!
        assertEquals(40 to 30, bitmap.width to bitmap.height)
        assertEquals(Color.BLUE, bitmap.getPixel(5, 5))
        assertEquals(Color.RED, bitmap.getPixel(20, 20))

        val none = CountDownLatch(1)
        // A SurfaceView that was never laid out has zero width, so captureFrame gives null at once
        // without copying.
        BelviTec.captureFrame(SurfaceView(context)) { if (it == null) none.countDown() }
        assertTrue(none.await(1, TimeUnit.SECONDS))
    }
}
