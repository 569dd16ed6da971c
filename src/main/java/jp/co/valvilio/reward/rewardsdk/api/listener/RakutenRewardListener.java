package jp.co.valvilio.reward.rewardsdk.api.listener;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;

/**
 * The app's listener for SDK events, set through RakutenReward.setListener.
 */
public interface RakutenRewardListener {
    /**
     * Called whenever the SDK status is updated.
     *
     * @param status the new status
     */
    void onSDKStateChanged(Status status);

    /**
     * Called when member information carries an achievement that is not claimed yet.
     *
     * @param achievement the unclaimed achievement
     */
    void onUnclaimedAchievement(MissionAchievementData achievement);

    /**
     * Called when the stored user changed.
     *
     * @param user the new user
     */
    void onUserUpdated(RakutenRewardUser user);
}
