/*
 * Declares an empty public interface that has no methods.
 */
package jp.co.valvilio.reward.rewardsdk.dialog;

public interface DialogCallback {
}
