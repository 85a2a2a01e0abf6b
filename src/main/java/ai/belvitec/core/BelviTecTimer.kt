package ai.belvitec.core

import android.os.Handler
import android.os.Looper

/*
A precise timer to keep track of a simple ascending timing action

Example Use Case:
- It can be used to track the duration of a user's workout or exercise.
 */
class BelviTecTimer {
    private var timer: Handler? = null
    private var timerRunnable: Runnable? = null
    private var startTime: Long? = null
    private var pausedTime: Long? = null
    private var accumulatedTime: Double = 0.0

    /**
     * Starts the timer
     */
    fun start() {
        if (startTime == null) {
            startTime = System.currentTimeMillis()
        } else if (pausedTime != null) {
            // Resuming moves startTime to now. Earlier runs are kept in accumulatedTime, so
            // elapsedTime measures only the current run.
            startTime = System.currentTimeMillis()
            pausedTime = null
        }
        if (timer == null) {
            // The handler is bound to the main looper, so its callbacks run on the main thread.
            timer = Handler(Looper.getMainLooper())

            timerRunnable = object : Runnable {
                override fun run() {
                    // Reschedule the Runnable to run again after a specific interval
                    timer?.postDelayed(this, 100)
                }
            }

            // Start the timer by posting the Runnable to the Handler
            timerRunnable?.let { timer?.post(it) }
        }
    }

    /**
     * Pauses the timer
     */
    fun pause() {
        if (startTime == null) return

        timer?.let { timer ->
            timerRunnable?.let { timer.removeCallbacks(it) }
            this.timer = null
        }

        pausedTime = System.currentTimeMillis()
        accumulatedTime += elapsedTime()
    }

    /**
     * Resets the timer
     */
    fun reset() {
        timer?.let { timer ->
            timerRunnable?.let { timer.removeCallbacks(it) }
        }
        timer = null
        startTime = null
        pausedTime = null
        accumulatedTime = 0.0
    }

    /**
     * Total elapsed time for the timer from the first start event till the last.
     */
    fun getTotalElapsedTime(): Double {
        var total = accumulatedTime
        // While paused, the last run is already in accumulatedTime, so it is not added twice.
        if (pausedTime == null) {
            total += elapsedTime()
        }
        return total
    }

    /**
     * Whether the timer is running or not
     */
    fun isRunning(): Boolean {
        // After reset() startTime is null, so the timer reports not running until start() is
        // called again.
        return startTime != null && pausedTime == null
    }

    private fun elapsedTime(): Double {
        startTime ?: return 0.0
        // Milliseconds are converted to seconds, so 2500 ms becomes 2.5.
        return (System.currentTimeMillis() - startTime!!) / 1000.0
    }

}
