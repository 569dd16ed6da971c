package jp.co.valvilio.reward.rewardsdk.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The member as known from the reward server: signed in or not, points, count of unclaimed
 * achievements and the achievement list. A new user is signed out with nothing.
 */
public class RakutenRewardUser {

    private boolean signin;
    private int point;
    private int unclaimed;
    /**
     * Starts empty, and the setter turns null into an empty list, so getAchievementsList never
     * returns null.
     */
    private List<MissionAchievementData> achievementsList = new ArrayList<MissionAchievementData>();

    public RakutenRewardUser() {
    }

    public RakutenRewardUser(final boolean signin, final int point, final int unclaimed) {
        this.signin = signin;
        this.point = point;
        this.unclaimed = unclaimed;
    }

    public boolean isSignin() {
        return signin;
    }

    public int getPoint() {
        return point;
    }

    public int getUnclaimed() {
        return unclaimed;
    }

    public List<MissionAchievementData> getAchievementsList() {
        // Returns the list itself. A caller that changes it changes this user's equals and
        // hashCode.
        return achievementsList;
    }

    /**
     * A null list is kept as an empty one.
     */
    public void setAchievementsList(final List<MissionAchievementData> achievementsList) {
        this.achievementsList = achievementsList != null
                ? achievementsList : new ArrayList<MissionAchievementData>();
    }

    /**
     * Two users are equal when every field, the achievement list included, is equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RakutenRewardUser)) {
            return false;
        }
        final RakutenRewardUser other = (RakutenRewardUser) obj;
        // MissionAchievementData does not override equals, so the lists match only when they hold
        // the same achievement objects in the same order.
        return signin == other.signin && point == other.point && unclaimed == other.unclaimed
                && achievementsList.equals(other.achievementsList);
    }

    @Override
    public int hashCode() {
        // Example: signed in, 10 points, 2 unclaimed, empty list gives 1, then 41, then 1273, then
        // 31 * 1273 + 1 = 39464.
        int result = signin ? 1 : 0;
        result = 31 * result + point;
        result = 31 * result + unclaimed;
        return 31 * result + achievementsList.hashCode();
    }
}
