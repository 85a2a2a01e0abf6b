package ai.belvitec.core;

/**
 * An interface to catch started events.
 */
public interface OnStartedListener {
    /**
     * Reports the start outcome; start_succeeded is false when starting failed.
     */
    void OnStarted(boolean start_succeeded);
}
