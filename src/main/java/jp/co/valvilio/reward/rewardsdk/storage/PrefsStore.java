/*
 * Caches per-install values in preferences: an app code, an adid string, a last-session time
 * string and a first-user flag. Every getter and setter resolves its preference key from
 * ConfigProvider on each call and then delegates to PreferenceUtil. A value written here is read
 * back only while the configured key name stays the same.
 */
package jp.co.valvilio.reward.rewardsdk.storage;

import android.content.Context;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.util.PreferenceUtil;

public class PrefsStore {

    public static String getAppCode(final Context context) {
        return PreferenceUtil.getString(context, ConfigProvider.getInstance().get("rewardappcodecachekey"));
    }

    public static void setAppCode(final Context context, final String value) {
        PreferenceUtil.putString(context,
                ConfigProvider.getInstance().get("rewardappcodecachekey"), value);
    }

    /**
     * The flag is stored exactly as given, and nothing here changes it, so callers decide when a
     * user stops being first.
     */
    public static void setFirstUser(final Context context, final boolean isFirstUser) {
        PreferenceUtil.putBoolean(context,  ConfigProvider.getInstance().get("rewardfirstuser"), isFirstUser);
    }

    public static String getAdid(final Context context) {
        return PreferenceUtil.getString(context,  ConfigProvider.getInstance().get("rewardsdkadid"));
    }

    public static void setAdid(final Context context, final String adid) {
        PreferenceUtil.putString(context,  ConfigProvider.getInstance().get("rewardsdkadid"), adid);
    }

    public static String getLastSessionTime(final Context context) {
        return PreferenceUtil.getString(context,  ConfigProvider.getInstance().get("rewardlastsessiontime"));
    }

    /**
     * The session time is kept as a String, not a number, so any parsing or comparison is left to
     * the caller and must match the format the writer used.
     */
    public static void setLastSessionTime(final Context context, final String time) {
        PreferenceUtil.putString(context,  ConfigProvider.getInstance().get("rewardlastsessiontime"), time);
    }

    public static boolean isFirstUser(final Context context) {
        return PreferenceUtil.getBoolean(context, ConfigProvider.getInstance().get("rewardfirstuser"));
    }
}
