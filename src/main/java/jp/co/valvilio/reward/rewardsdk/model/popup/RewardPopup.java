package jp.co.valvilio.reward.rewardsdk.model.popup;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;

/**
 * A popup to show for an achievement.
 */
public interface RewardPopup {

    /**
     * @return the popup style, or null when the server named none known
     */
    PopupStyle getStyle();

    /**
     * @return the achievement the popup shows
     */
    MissionAchievementData getData();
}
