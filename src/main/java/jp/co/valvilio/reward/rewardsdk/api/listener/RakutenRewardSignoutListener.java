package jp.co.valvilio.reward.rewardsdk.api.listener;

/**
 * Result of a sign out started with SignoutAction.
 */
public interface RakutenRewardSignoutListener {
    /**
     * Called once the member is signed out and member information is reloaded.
     */
    void onRakutenRewardSignoutSuccess();

    /**
     * Called when the sign out failed.
     *
     * @param errorCode the reason (1001 to 1004, 9999)
     */
    void onRakutenRewardSignoutFailed(int errorCode);
}
