/*
 * Reads the app code from the application's manifest meta-data into a lazily created singleton,
 * and offers static checks on Base64-encoded identifiers. The constructor reads the code once, and
 * refreshAppCode reads it again from a given Context. The static checks decode the identifier and
 * look for a substring in the text; null or undecodable input counts as no match.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.util.MetaDataReader;

public class AppInfo {

    private static AppInfo instance;
    private String appCode;

    private AppInfo(Context context) {
        readAppCode(context);
    }

    /**
     * Synchronized so that two threads cannot both see null and build two instances; once the
     * instance exists, the Context passed to later calls is not used.
     */
    public static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }

    public static boolean isAndroidApp(final String identifier) {
        final String decoded = decodeBase64(identifier);
        return decoded != null && decoded.contains("android");
    }

    public static boolean isIchibaApp(final String identifier) {
        final String decoded = decodeBase64(identifier);
        // The substring is read from the "rewardichibaapp" config entry on every call, so it
        // follows config changes.
        return decoded != null && decoded.contains(ConfigProvider.getInstance().get("rewardichibaapp"));
    }

    private static String decodeBase64(final String base64Data) {
        if (base64Data == null) {
            return null;
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which becomes null
            // here; the bytes are turned into text with the platform default charset.
            return new String(Base64.decode(base64Data, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * If metaData is null on a refresh, appCode keeps its earlier value and the fallback reader is
     * skipped; on NameNotFoundException it is left unchanged.
     */
    private void readAppCode(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                appCode = ai.metaData.getString("jp.co.valvilio.rewardsdk.appcode");
            }
            // メタデータから取れない場合は別経路で読み込む
            if (appCode == null) {
                appCode = MetaDataReader
                        .readString(context, "jp.co.valvilio.rewardsdk.appcode");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("RakutenRewardApp", "Faild to read app id");
        }
    }

    public String getAppCode() {
        return appCode;
    }

    public void refreshAppCode(Context context) {
        this.readAppCode(context);
    }
}
