package jp.co.valvilio.reward.rewardsdk.model.response;

import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;

import org.json.JSONObject;

/**
 * Reads a mission achievement as the reward server sends it: missionCode, name, point and
 * expiration (milliseconds since the epoch).
 */
final class MissionJson {

    private MissionJson() {
    }

    static MissionAchievementData toData(JSONObject json) {
        // Missing text fields stay null rather than empty. A missing point reads as 0, and a
        // missing expiration becomes the epoch, new Date(0).
        return new MissionAchievementData(json.optString("missionCode", null), json.optString("name", null),
                json.optInt("point"), new Date(json.optLong("expiration")));
    }
}
