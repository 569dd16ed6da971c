package jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2;

/**
 * Listener of an ad view, told when no ad could be shown.
 */
public interface RakutenAdViewListener {

    /**
     * @param errorMessage what failed
     * @param errorCode    the SDK error code (1003 invalid app code, 1004 ad request failed,
     *                     1007 SDK not supported, 9999 ad URL invalid)
     */
    void didFailedToReceiveAd(String errorMessage, int errorCode);
}
