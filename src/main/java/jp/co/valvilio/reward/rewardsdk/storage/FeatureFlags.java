/*
 * Stores two on/off switches in preferences through PreferenceUtil. Each is kept under a key whose
 * name is first resolved through ConfigProvider, so a setter and its getter agree only because
 * both resolve the same config name.
 */
package jp.co.valvilio.reward.rewardsdk.storage;

import android.content.Context;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.util.PreferenceUtil;

public class FeatureFlags {

    public static void setFeatureEnabled(final Context context, final boolean featureEnabled) {
        PreferenceUtil.putBoolean(context, ConfigProvider.getInstance().get("rewardfeature"), featureEnabled);
    }

    public static boolean isFeatureEnabled(final Context context) {
        return PreferenceUtil.getBoolean(context, ConfigProvider.getInstance().get("rewardfeature"));
    }

    /**
     * The UI switch has its own resolved key, separate from the feature switch, so either can be
     * on while the other is off.
     */
    public static void setUiEnabled(final Context context, final boolean uiEnabled) {
        PreferenceUtil.putBoolean(context, ConfigProvider.getInstance().get("rewardui"), uiEnabled);
    }

    public static boolean isUiEnabled(final Context context) {
        return PreferenceUtil.getBoolean(context, ConfigProvider.getInstance().get("rewardui"));
    }
}
