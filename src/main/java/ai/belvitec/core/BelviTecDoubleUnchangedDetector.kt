package ai.belvitec.core

import java.util.Date
import kotlin.math.abs

/**
Unchanged detector that makes sure the double value has not changed for a given period of time.
 */
class BelviTecDoubleUnchangedDetector(private val similarDuration: Long, private val leniency: Double = 0.05) {
    private var state: State? = null

    /**
     * Counts the number of frames with similar values.
     * If similar for long enough, triggers onChange handler
     * @param result: A double result for consideration
     * @param timestamp: Date timestamp for consideration
     * @param minValue: Optional minimum value; results below it reset the detector
     * @param maxValue: Optional maximum value; results above it reset the detector
     * @param onChange: Closure to be executed when results are similar and enough time has passed between values
     */
    fun count(result: Double, timestamp: Date = Date(), minValue: Double? = null, maxValue: Double? = null, onChange: () -> Unit) {
        // A result outside the optional bounds drops the stored value and timestamp, so the
        // similar period starts over once back in range.
        if (minValue != null && result < minValue) {
            state = null
        } else if (maxValue != null && result > maxValue) {
            state = null
        } else if (state == null) {
            state = State(result, timestamp)
        } else {
            val (lastValue, lastTimestamp) = state!!
            // The tolerance scales with the new result. With leniency 0.05 and result 2.0,
            // previous values from 1.9 to 2.1 count as similar. Anything else restarts timing from
            // now.
            if (abs(lastValue - result) > result * leniency) {
                state = State(result, timestamp)
            } else if (timestamp.time - lastTimestamp.time > similarDuration) {
                // State is cleared before onChange, so the handler fires once per stable stretch.
                // A new window starts only on the next sample.
                reset()
                onChange()
            }
        }
    }

    /**
     * Resets the detector
     */
    fun reset() {
        state = null
    }

    private data class State(val resultValue: Double, val timestamp: Date)
}
