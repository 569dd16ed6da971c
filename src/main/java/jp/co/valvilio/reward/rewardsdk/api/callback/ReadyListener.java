package jp.co.valvilio.reward.rewardsdk.api.callback;

/**
 * Success callback handed to a reward API request; the request calls it after its response has
 * been handled.
 */
public interface ReadyListener {

    /**
     * Called once the request has succeeded.
     */
    void rpgclientcallback();
}
