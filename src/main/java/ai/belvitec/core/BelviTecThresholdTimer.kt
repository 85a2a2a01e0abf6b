package ai.belvitec.core

import kotlin.math.max
import kotlin.math.min

/*
Times the duration a value passes a given threshold
 */
class BelviTecThresholdTimer(val threshold: Double = 0.6, windowSize: Int = 10) {

    /**
     * [PoseEntered]: Triggered when the [threshold] is exceeded.
     *
     * [PoseComplete]: Automatically triggered following the [PoseEntered] state when the value drops below the [threshold], or when resetting the timer.
     */
    sealed class TimerState(open val time: Double, open val stats: Stats) {
        data class PoseEntered(override val time: Double, override val stats: Stats) : TimerState(time, stats)
        data class PoseComplete(override val time: Double, override val stats: Stats) : TimerState(time, stats)

        /**
         * Whether pose has been entered
         */
        fun isEntered(): Boolean = this is PoseEntered

        /**
         * Stats for the timer, including min, max, average, and total values, as well as count.
         */
        data class Stats(
            val minValue: Float?,
            val maxValue: Float?,
            val totalValue: Float,
            val count: Int
        ) {
            /**
             * This is null when there are no samples, which avoids dividing by zero.
             */
            val averageValue: Float?
                get() = if (count > 0) totalValue / count else null

            /**
             * The first sample sets both min and max. For example, 0.7 then 0.9 gives min 0.7, max
             * 0.9, total 1.6 and count 2.
             */
            fun update(value: Float): Stats {
                return if (minValue != null && maxValue != null) {
                    Stats(
                        minValue = min(value, minValue),
                        maxValue = max(value, maxValue),
                        totalValue = totalValue + value,
                        count = count + 1
                    )
                } else {
                    Stats(
                        minValue = value,
                        maxValue = value,
                        totalValue = totalValue + value,
                        count = count + 1
                    )
                }
            }

            override fun toString(): String {
                // Missing values print as -1.00, as happens before any sample has been recorded.
                return "Min Value: %.2f, Average Value: %.2f, Max Value: %.2f".format(minValue ?: -1.0, averageValue ?: -1.0, maxValue ?: -1.0)
            }
        }
    }

    private val ringBuffer = FixedSizeRingBuffer<Float>(windowSize)
    private val timer = BelviTecTimer()
    /**
     * Current state of timer with the type of pose, total time in that state, and pose entry stats
     */
    var state: TimerState = TimerState.PoseComplete(0.0, TimerState.Stats(minValue = null, maxValue = null, totalValue = 0f, count = 0))
        private set

    /**
     * Adds a time sample to the timer & optionally triggers closure on state change
     * @param value: Float value that is compared to the threshold
     * @param onChange: Optional closure to be called when state changes
     */
    fun time(value: Float, onChange: ((TimerState) -> Unit)? = null): TimerState {
        // The sample is enqueued first so that it takes part in this frame's check.
        ringBuffer.enqueue(value)

        // Entering needs every buffered sample above threshold, so a single spike is not enough.
        // Leaving happens as soon as one sample falls below it.
        val isInPosition = ringBuffer.read().all { it > threshold }
        // The time is read before start or pause. On the entering sample it holds only earlier
        // accumulated time, and on the exit sample it includes the run up to now.
        val time = timer.getTotalElapsedTime()

        // Stats only gather in-position samples. They persist across exits until stop().
        state = if (isInPosition) {
            TimerState.PoseEntered(time, state.stats.update(value))
        } else {
            TimerState.PoseComplete(time, state.stats)
        }

        // Transitions are detected from the timer's running state, so onChange fires only on
        // entering or leaving, never on every sample.
        if (isInPosition && !timer.isRunning()) {
            timer.start()
            if (onChange != null) {
                onChange(state)
            }
        }

        if (!isInPosition && timer.isRunning()) {
            timer.pause()
            if (onChange != null) {
                onChange(state)
            }
        }

        return state
    }

    /**
     * Resets the timer
     */
    fun stop() {
        timer.reset()
        ringBuffer.reset()
        state = TimerState.PoseComplete(0.0, TimerState.Stats(minValue = null, maxValue = null, totalValue = 0f, count = 0))
    }
}
