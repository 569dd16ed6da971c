package jp.co.valvilio.reward.rewardsdk.api.listener;

/**
 * Start and finish hooks for a background task.
 */
public interface TaskLifecycleListener {
    /**
     * Handler for task start
     */
    void onStart();

    /**
     * Handler for task completion
     */
    void onFinish();
}
