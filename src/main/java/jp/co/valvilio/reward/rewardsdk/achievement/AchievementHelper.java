/*
 * Declares an empty package-private class with no members or behavior.
 */
package jp.co.valvilio.reward.rewardsdk.achievement;

class AchievementHelper {
}
