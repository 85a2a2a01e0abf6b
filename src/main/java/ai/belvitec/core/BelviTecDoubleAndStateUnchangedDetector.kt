package ai.belvitec.core

import java.util.Date
import kotlin.math.abs

/**
Unchanged detector that makes sure both a double value and state has not changed for a given period of time.
 */
class BelviTecDoubleAndStateUnchangedDetector(private val similarDuration: Long, private val leniency: Float = 0.05f) {
    private var state: StateWithTimestamp? = null

    /**
     * Counts the number of frames with similar values and similar state.
     * If similar for long enough, triggers onChange handler
     * @param result: ResultValue result for consideration
     * @param timestamp: Date timestamp for consideration
     * @param minValue: Optional minimum value; results below it reset the detector
     * @param maxValue: Optional maximum value; results above it reset the detector
     * @param onChange: Closure to be executed when results are similar and enough time has passed between values
     */
    fun count(result: ResultValue, timestamp: Date = Date(), minValue: Float? = null, maxValue: Float? = null, onChange: () -> Unit) {
        // Out-of-range results discard any progress, so the similar period has to build up again
        // from scratch once values return to range.
        if (minValue != null && result.value < minValue) {
            state = null
        } else if (maxValue != null && result.value > maxValue) {
            state = null
        } else if (state == null) {
            state = StateWithTimestamp(result, timestamp)
        } else {
            val (lastValue, lastTimestamp) = state!!
            // The tolerance is relative to the new value. With leniency 0.05 and result 100, a
            // previous value from 95 to 105 counts as similar. Anything else, or another state,
            // restarts the window at this sample.
            if (lastValue.state != result.state || abs(lastValue.value - result.value) > result.value * leniency) {
                    state = StateWithTimestamp(result, timestamp)
            } else if (timestamp.time - lastTimestamp.time > similarDuration) {
                // Clearing before the handler runs makes the next sample open a fresh window, so
                // one stable stretch fires only once.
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
}
