package ai.belvitec.core

/*
Counts reps based on threshold values provided
 */
class BelviTecThresholdCounter(val enterThreshold: Float = 0.6f, val exitThreshold: Float = 0.3f) {
    sealed class CountState(val count: Int) {
        /**
         * [PoseEntered]: Triggered when the [enterThreshold] is exceeded.
         *
         * [PoseComplete]: Automatically triggered following the [PoseEntered] state when the value drops below the [exitThreshold], or when resetting the counter.
         */
        class PoseEntered(count: Int) : CountState(count)
        class PoseComplete(count: Int) : CountState(count)

        /**
         * Whether pose has been entered or is past the exit threshold or reset
         */
        fun isEntered(): Boolean = this is PoseEntered
    }

    var state: CountState = CountState.PoseComplete(0)

    /**
     * Adds a sample to the counter & optionally triggers closure on state change
     * @param value: Float value that is compared with the thresholds
     * @param onChange: Optional closure that is called on every state change
     */
    fun count(value: Float, onChange: ((CountState) -> Unit)? = null): CountState {
        // The two thresholds create hysteresis. Values between exitThreshold and enterThreshold
        // (0.3 to 0.6 by default) leave the state unchanged, so jitter near one level cannot add
        // reps.
        if (!state.isEntered() && value > enterThreshold) {
            state = CountState.PoseEntered(state.count)
            onChange?.invoke(state)
        } else if (state.isEntered() && value < exitThreshold) {
            // A rep is counted only when leaving the pose. For example, 0.7 then 0.2 gives count
            // 1, and onChange sees the new count.
            state = CountState.PoseComplete(state.count + 1)
            onChange?.invoke(state)
        }

        return state
    }

    /**
     * Resets the counter
     */
    fun reset() {
        state = CountState.PoseComplete(0)
    }
}
