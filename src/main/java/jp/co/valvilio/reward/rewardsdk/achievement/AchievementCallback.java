package jp.co.valvilio.reward.rewardsdk.achievement;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;

/**
 * Callback for mission achievement events.
 */
public interface AchievementCallback {
    /**
     * Called with the achievement data to claim.
     */
    void claim(MissionAchievementData data);
    /**
     * Called to remove the achievement display.
     */
    void hide();
}
