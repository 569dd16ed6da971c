/*
 * Empty package-private class with no members; nothing in it runs.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

class ErrorPlaceholder {
}
