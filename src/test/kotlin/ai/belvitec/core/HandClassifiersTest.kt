package ai.belvitec.core

import com.google.mediapipe.formats.proto.LandmarkProto.Landmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand classifiers with the models that the library ships, their tree evaluator and smoother. */
@RunWith(RobolectricTestRunner::class)
class HandClassifiersTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun hand(vararg points: Pair<Float, Float>) = points.map { (x, y) -> Landmark(x, y, 0f, 1f, 1f) }

    /** Fingers up, wrist at the bottom; finger 0 is the thumb. Fingers not raised curl into the palm. */
    private fun hand(raised: Set<Int>): List<Landmark> {
        val thumb = if (0 in raised) listOf(0.32f to 0.71f, 0.29f to 0.64f) else listOf(0.38f to 0.70f, 0.46f to 0.70f)
        val fingers = (1..4).flatMap { f ->
            val x = 0.42f + 0.055f * (f - 1)
            val rest = if (f in raised) listOf(x to 0.50f, x to 0.42f, x to 0.35f)
            else listOf(x + 0.01f to 0.56f, x + 0.02f to 0.62f, x + 0.015f to 0.66f)
            listOf(x to 0.62f) + rest
        }
        return hand(*(listOf(0.50f to 0.90f, 0.42f to 0.85f, 0.36f to 0.78f) + thumb + fingers).toTypedArray())
    }

    /** A fist seen side-on, thumb straight up; [down] turns it upside down. */
    private fun thumbs(down: Boolean): List<Landmark> {
        val thumb = listOf(0.62f to 0.50f, 0.56f to 0.42f, 0.55f to 0.33f, 0.55f to 0.25f)
        val fingers = listOf(0.45f, 0.51f, 0.57f, 0.63f).flatMap { y ->
            listOf(0.50f to y, 0.42f to y, 0.44f to y + 0.03f, 0.49f to y + 0.03f)
        }
        val points = listOf(0.70f to 0.60f) + thumb + fingers
        return hand(*points.map { (x, y) -> x to if (down) 1f - y else y }.toTypedArray())
    }

    @Test
    fun raisedFingersCountsTheRaisedFingers() {
        val classifier = RaisedFingersClassifier(context)
        assertEquals(0, classifier.run(hand(emptySet())))
        assertEquals(2, classifier.run(hand(setOf(1, 2))))
        assertEquals(5, classifier.run(hand(setOf(0, 1, 2, 3, 4))))
        assertNull(classifier.run(emptyList()))
    }

    @Test
    fun thumbsUpThenThumbsDown() {
        val classifier = ThumbsUpDownClassifier(context)
        val up = classifier.run(thumbs(down = false))!!
        val down = classifier.run(thumbs(down = true))!!
        assertEquals("thumb_up" to "thumb_down", up.state to down.state)
        assertTrue(listOf(up, down).all { it.probability > 0 && it.probability <= 1 })
        assertNull(classifier.run(emptyList()))
    }

    @Test
    fun treeEnsembleRules() {
        assertThrows(IllegalArgumentException::class.java) { TreeEnsemble.parse("QPT0".toByteArray() + ByteArray(20)) }
        val model = loadTreeEnsemble(context, "thumbs_clf.treebin")!!
        assertThrows(IllegalArgumentException::class.java) { model.scores(FloatArray(36)) }
        // Index bent exactly at the threshold goes left, to the fist branch: a straight thumb
        // whose tip is above the wrist is then a thumbs-up.
        val features = FloatArray(37).apply { this[5] = 150f; this[14] = 180f; this[24] = -1f }
        assertEquals("thumbs_up", model.labels[model.argmax(features)])
    }

    @Test
    fun smootherFollowsTheNewestFrames() {
        val smoother = BelviTecClassifierSmoother(0.9, 10)
        repeat(3) { smoother.smooth(listOf(1.0, 0.0)) }
        val smoothed = smoother.smooth(listOf(0.0, 1.0))
        assertTrue(smoothed[1] > 0.8)
    }
}
