package jp.co.valvilio.reward.rewardsdk.model.response;

import org.json.JSONObject;

/**
 * The member information: the member ("user"), whether UI may be presented ("presentUi") and the
 * achievement to present ("achievement").
 */
public class MemberInfoResponse {

    private final UserInfo userInfo;
    private final boolean presentUi;
    private final AchievementResult achievementResult;

    public MemberInfoResponse(JSONObject json) {
        final JSONObject user = json.optJSONObject("user");
        // With no "user" object, userInfo stays null, so callers must check getUserInfo before
        // calling toUser.
        userInfo = user != null ? new UserInfo(user) : null;
        // optBoolean gives false when "presentUi" is missing.
        presentUi = json.optBoolean("presentUi");
        final JSONObject achievement = json.optJSONObject("achievement");
        // Null when there is no achievement to present.
        achievementResult = achievement != null ? new AchievementResult(achievement) : null;
    }

    /**
     * @return the member, or null when the answer carries none
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean hasPresentUi() {
        return presentUi;
    }

    /**
     * @return the achievement to present, or null
     */
    public AchievementResult getAchievementResult() {
        return achievementResult;
    }
}
