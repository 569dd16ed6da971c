package jp.co.valvilio.reward.rewardsdk.api.callback;

import org.json.JSONObject;

/**
 * Told by an ApiRequest when its response has arrived.
 */
public interface ResponseCallback {

    /**
     * @param requestId id of the request
     * @param response  the response body
     */
    void onRequestSucceeded(String requestId, JSONObject response);
}
