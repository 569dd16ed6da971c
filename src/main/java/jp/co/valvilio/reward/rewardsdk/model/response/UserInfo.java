package jp.co.valvilio.reward.rewardsdk.model.response;

import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;

import org.json.JSONObject;

/**
 * The member part of the member information: signed in or not, points and the count of
 * unclaimed achievements.
 */
public class UserInfo {

    private final boolean signin;
    private final int point;
    private final int unclaimed;

    public UserInfo(JSONObject json) {
        // Each missing key reads as false or 0 rather than failing, so a partial "user" object
        // still builds.
        signin = json.optBoolean("signin");
        point = json.optInt("point");
        unclaimed = json.optInt("unclaimed");
    }

    /**
     * @return a new user with these values and no achievements
     */
    public RakutenRewardUser toUser() {
        // Each call builds a new user from the stored values.
        return new RakutenRewardUser(signin, point, unclaimed);
    }
}
