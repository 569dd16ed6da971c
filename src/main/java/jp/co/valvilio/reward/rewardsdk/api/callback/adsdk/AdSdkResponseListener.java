package jp.co.valvilio.reward.rewardsdk.api.callback.adsdk;

import org.json.JSONObject;

/**
 * Listener for SdkResponse
 */
public interface AdSdkResponseListener {
    /**
     * @param slotId the slot id
     * @param jsonObject the response
     */
    void onAdSDKResponse(String slotId, JSONObject jsonObject);
}
