package jp.co.valvilio.reward.rewardsdk.api.listener;

/**
 * Result of a sign in started with SigninAction.
 */
public interface RakutenRewardSigninListener {
    /**
     * Called once the member is signed in and member information is reloaded.
     */
    void onRakutenRewardSigninSuccess();

    /**
     * Called when the sign in failed.
     *
     * @param errorCode the reason (1001 to 1005, 2001, 9999)
     */
    void onRakutenRewardSigninFailed(int errorCode);
}
