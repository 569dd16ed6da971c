package jp.co.valvilio.reward.rewardsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Reads manifest meta-data from the ApplicationInfo that the context itself holds, without asking
 * the package manager.
 */
public class MetaDataReader {

    /**
     * @param context context of the app
     * @param key     meta-data name
     * @return the meta-data's text, or null when the app has no such meta-data
     */
    public static String readString(final Context context, final String key) {
        final ApplicationInfo info = context.getApplicationInfo();
        // metaData is null when the manifest declares no meta-data, so that case reads like a
        // missing key.
        if (info == null || info.metaData == null) {
            return null;
        }
        // Bundle.getString also gives null when the key holds a non-string value, such as an
        // integer.
        return info.metaData.getString(key);
    }
}
