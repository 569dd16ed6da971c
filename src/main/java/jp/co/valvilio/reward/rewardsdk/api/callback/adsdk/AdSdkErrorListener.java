package jp.co.valvilio.reward.rewardsdk.api.callback.adsdk;

import jp.co.valvilio.reward.rewardsdk.error.model.SdkErrorInfo;

/**
 * Listener for AdSdkErrorResponse
 */
public interface AdSdkErrorListener {

    /**
     * @param slotId slot Id
     * @param sdkErrorInfo Information about the error response
     * @see jp.co.valvilio.reward.rewardsdk.error.model.SdkErrorInfo
     */
    void onAdSDKErrorResponse(String slotId, SdkErrorInfo sdkErrorInfo);
}
