package jp.co.valvilio.reward.rewardsdk.model.response;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.model.popup.PopupStyle;
import jp.co.valvilio.reward.rewardsdk.model.popup.RewardPopup;

import org.json.JSONObject;

/**
 * An unclaimed achievement that the member information offers to present: the achievement, the
 * code to post once its UI is presented, whether to show a popup and in which style.
 */
public class AchievementResult implements RewardPopup {

    private final MissionAchievementData missionAchievement;
    private final String actionCode;
    private final boolean showPopup;
    private final PopupStyle style;

    AchievementResult(JSONObject json) {
        final JSONObject mission = json.optJSONObject("mission");
        // Without a "mission" object the achievement is null, and getData returns null as well.
        missionAchievement = mission != null ? MissionJson.toData(mission) : null;
        // A missing key gives null, not an empty string.
        actionCode = json.optString("actionCode", null);
        // A missing key reads as false.
        showPopup = json.optBoolean("showPopup");
        PopupStyle named = null;
        // The match is case-sensitive against the constant names. A missing style reads as an
        // empty string, so it matches nothing and the style stays null.
        for (PopupStyle value : PopupStyle.values()) {
            if (value.name().equals(json.optString("style"))) {
                named = value;
            }
        }
        style = named;
    }

    public MissionAchievementData getMissionAchievement() {
        return missionAchievement;
    }

    public String getActionCode() {
        return actionCode;
    }

    public boolean isShowPopup() {
        return showPopup;
    }

    @Override
    public PopupStyle getStyle() {
        return style;
    }

    @Override
    public MissionAchievementData getData() {
        return missionAchievement;
    }
}
