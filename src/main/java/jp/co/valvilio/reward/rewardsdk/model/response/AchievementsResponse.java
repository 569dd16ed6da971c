/*
 * Parses the mission list answer into achievements once, in the constructor. Each object in the
 * "missions" array becomes one entry through MissionJson, in array order.
 */
package jp.co.valvilio.reward.rewardsdk.model.response;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's mission list ("missions"): the missions achieved.
 */
public class AchievementsResponse {

    private final List<MissionAchievementData> achievements = new ArrayList<MissionAchievementData>();

    public AchievementsResponse(JSONObject json) {
        final JSONArray missions = json.optJSONArray("missions");
        // A missing or non-array "missions" value gives an empty list rather than an error.
        if (missions != null) {
            for (int i = 0; i < missions.length(); i++) {
                final JSONObject mission = missions.optJSONObject(i);
                // Array items that are not JSON objects are skipped, so the list can be shorter
                // than the array.
                if (mission != null) {
                    achievements.add(MissionJson.toData(mission));
                }
            }
        }
    }

    public List<MissionAchievementData> getAchievements() {
        // Returns the field itself, so a caller's changes show in this response.
        return achievements;
    }
}
