/*
 * Drives the rep counter, the threshold timer, the plain timer and two unchanged detectors with
 * hand-picked values and sleeps, and records each state change a callback reports. Timing
 * assertions use lower bounds only, since a sleep can overrun. The detectors take explicit Date
 * stamps, so their traces do not depend on the clock.
 */
package ai.belvitec.core

import ai.belvitec.core.BelviTecThresholdCounter.CountState
import ai.belvitec.core.BelviTecThresholdTimer.TimerState
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rep counter, hold timers and unchanged detectors that apps run on the readings. */
@RunWith(RobolectricTestRunner::class)
class RepCountersTest {

    @Test
    fun counterCountsARepOnLeavingThePoseWithHysteresis() {
        val counter = BelviTecThresholdCounter()
        val changes = mutableListOf<CountState>()
        // 0.5 is below enter and 0.4 above exit, so neither changes the state.
        listOf(0.5f, 0.7f, 0.5f, 0.4f, 0.2f, 0.65f).forEach { counter.count(it) { state -> changes.add(state) } }
        // Trace: 0.7 enters with count 0, 0.2 leaves and raises the count to 1, and 0.65 enters
        // again keeping 1. So the enter bar lies above 0.5 and at most 0.65, and the exit bar
        // below 0.4 and at least 0.2.
        assertEquals(listOf("PoseEntered" to 0, "PoseComplete" to 1, "PoseEntered" to 1),
            changes.map { it.javaClass.simpleName to it.count })
        counter.reset()
        // reset returns to PoseComplete with count 0 rather than to an entered state.
        assertTrue(counter.state is CountState.PoseComplete && counter.state.count == 0)
    }

    @Test
    fun thresholdTimerEntersOnAFullWindowAndAddsUpItsRuns() {
        // The first three values leave 0.5 in the window, so the timer enters only on 0.9, when
        // the window holds 0.7, 0.8 and 0.9, all above 0.6.
        val timer = BelviTecThresholdTimer(threshold = 0.6, windowSize = 3)
        val changes = mutableListOf<TimerState>()
        fun time(vararg values: Float) = values.forEach { timer.time(it) { state -> changes.add(state) } }

        time(0.5f, 0.7f, 0.8f)
        assertFalse(timer.state.isEntered())
        time(0.9f)
        assertTrue(timer.state.isEntered())
        Thread.sleep(60)
        // One value under 0.6 ends the run at once. time is in seconds, so the 60 ms slept shows
        // as at least 0.06.
        time(0.5f)
        val firstRun = timer.state.time
        assertTrue(!timer.state.isEntered() && firstRun >= 0.06)

        // A second full window starts a new run whose time adds to the first, so time is a running
        // total.
        time(0.7f, 0.7f, 0.7f)
        Thread.sleep(60)
        time(0.1f)
        assertTrue(timer.state.time >= firstRun + 0.06)
        assertEquals(listOf(true, false, true, false), changes.map { it.isEntered() })
        val stats = timer.state.stats
        // After the two runs, stats hold count 2, min 0.7, max 0.9 and average 0.8, and toString
        // prints each to two decimals.
        assertEquals(listOf(0.7f, 0.9f, 2f), listOf(stats.minValue, stats.maxValue, stats.count.toFloat()))
        assertEquals(0.8f, stats.averageValue!!, 1e-6f)
        assertEquals("Min Value: 0.70, Average Value: 0.80, Max Value: 0.90", stats.toString())

        // stop resets to PoseComplete with time 0.0 and empty stats. A value fed afterwards still
        // reports time 0.0.
        timer.stop()
        assertEquals(TimerState.PoseComplete(0.0, TimerState.Stats(null, null, 0f, 0)), timer.state)
        assertEquals(0.0, timer.time(0.7f).time, 0.0)
    }

    @Test
    fun timerKeepsItsTimeWhilePausedAndResetsToZero() {
        val timer = BelviTecTimer()
        timer.start()
        Thread.sleep(30)
        timer.pause()
        val paused = timer.getTotalElapsedTime()
        Thread.sleep(30)
        // pause freezes the total, so it reads the same 30 ms later, and start resumes adding to
        // it.
        assertTrue(!timer.isRunning() && paused >= 0.03 && timer.getTotalElapsedTime() == paused)
        timer.start()
        Thread.sleep(30)
        assertTrue(timer.isRunning() && timer.getTotalElapsedTime() >= paused + 0.03)
        timer.reset()
        assertTrue(!timer.isRunning() && timer.getTotalElapsedTime() == 0.0)
    }

    /** Both detectors, fed the same values; each returns how often it fired. */
    private class Detectors {
        val double = BelviTecDoubleUnchangedDetector(1000)
        val state = BelviTecDoubleAndStateUnchangedDetector(1000)
        /**
         * First counts the double detector's firings, second the state detector's.
         */
        var fired = 0 to 0

        fun feed(value: Double, ms: Long, max: Double? = null, label: String = "up") {
            double.count(value, Date(ms), maxValue = max) { fired = fired.first + 1 to fired.second }
            state.count(ResultValue(value.toFloat(), label), Date(ms), maxValue = max?.toFloat()) {
                fired = fired.first to fired.second + 1
            }
        }
    }

    @Test
    fun detectorsFireOnceAfterTheSimilarDuration() {
        val d = Detectors()
        // 2.05 at 500 counts as unchanged. Both detectors fire at 1001 and not again at 1500.
        d.feed(2.0, 0)
        d.feed(2.05, 500)
        d.feed(2.0, 1001)
        d.feed(2.0, 1500)
        assertEquals(1 to 1, d.fired)
    }

    @Test
    fun detectorsRestartOnAChange() {
        val d = Detectors()
        d.feed(2.0, 0)
        // The change to 3.0 at 600 restarts the span. 1200 is only 600 ms later, so nothing fires
        // until 1700, 1100 ms after the change.
        d.feed(3.0, 600)
        d.feed(3.0, 1200)
        assertEquals(0 to 0, d.fired)
        d.feed(3.0, 1700)
        assertEquals(1 to 1, d.fired)

        // Another state with the same value restarts the state detector alone.
        d.feed(3.0, 2000)
        d.feed(3.0, 2600, label = "down")
        d.feed(3.0, 3100, label = "down")
        // The state detector restarts when the label turns to down at 2600, so by 3100 it has
        // waited only 500 ms. The double detector, which sees only 3.0, fires a second time.
        assertEquals(2 to 1, d.fired)
    }

    @Test
    fun detectorsResetOutOfRange() {
        val d = Detectors()
        d.feed(2.0, 0, max = 5.0)
        // 6.0 lies above max 5.0 and resets both detectors. The later 2.0 values are then only 500
        // ms apart, too short to fire.
        d.feed(6.0, 600, max = 5.0)
        d.feed(2.0, 1200, max = 5.0)
        d.feed(2.0, 1700, max = 5.0)
        assertEquals(0 to 0, d.fired)
    }
}
