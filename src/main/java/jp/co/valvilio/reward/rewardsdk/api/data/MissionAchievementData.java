package jp.co.valvilio.reward.rewardsdk.api.data;

import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;

/**
 * An achieved mission: its code, name, points and the date until which it can be claimed.
 */
public class MissionAchievementData {

    /**
     * All fields are final. The same Date object given here is kept and returned.
     */
    private final String missionCode;
    private final String name;
    private final int point;
    private final Date expiration;

    public MissionAchievementData(final String missionCode, final String name, final int point,
                                  final Date expiration) {
        this.missionCode = missionCode;
        this.name = name;
        this.point = point;
        this.expiration = expiration;
    }

    public String getMissionCode() {
        return missionCode;
    }

    public String getName() {
        return name;
    }

    public int getPoint() {
        return point;
    }

    public Date getExpiration() {
        return expiration;
    }

    /**
     * Claims the achievement: a signed-in member gets the claim page, a signed-out one the portal
     * or, where RewardActionManager.claim's rule says so, the tutorial toolbar.
     */
    public void claim() {
        // Uses this mission's code and expiration unchanged.
        RewardActionManager.getInstance().claim(missionCode, expiration, false);
    }
}
