package jp.co.valvilio.reward.rewardsdk.api.callback;

import jp.co.valvilio.reward.rewardsdk.error.ApiError;

/**
 * Told by an ApiRequest when it has failed.
 */
public interface RequestCallback {

    /**
     * @param requestId id of the failed request
     * @param error     the HTTP code and message
     */
    void onRequestFailed(String requestId, ApiError error);
}
