package jp.co.valvilio.reward.rewardsdk.error.model;

/**
 * The error that the ad SDK answered for a slot.
 */
public class SdkErrorInfo {
}
