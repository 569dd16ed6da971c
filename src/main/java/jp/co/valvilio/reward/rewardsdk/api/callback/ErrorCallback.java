package jp.co.valvilio.reward.rewardsdk.api.callback;

/**
 * Error callback handed to a reward API request; the request calls it when it fails.
 */
public interface ErrorCallback {

    /**
     * @param code the HTTP code of the failure: 400 for a bad request (an unknown app code), 200
     *             when nothing answered
     */
    void notifyFailure(int code);
}
