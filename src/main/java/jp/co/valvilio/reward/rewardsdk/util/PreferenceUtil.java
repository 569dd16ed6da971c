package jp.co.valvilio.reward.rewardsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes values in the app's default SharedPreferences.
 */
public class PreferenceUtil {

    private static SharedPreferences getPreferences(final Context context) {
        // This is the app-wide default file, so these keys share one namespace with anything else
        // the app stores there.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An unset flag reads as true: a user is a first user, and the feature and the UI are on,
     * until something writes otherwise.
     */
    public static boolean getBoolean(final Context context, final String key) {
        return getPreferences(context).getBoolean(key, true);
    }

    public static void putBoolean(final Context context, final String key, final boolean value) {
        // apply() writes to disk in the background; later reads in this process see the new value
        // at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key that was never written reads as null.
     */
    public static String getString(final Context context, final String key) {
        // A key written earlier with another type throws ClassCastException here instead of
        // returning null.
        return getPreferences(context).getString(key, null);
    }

    public static void putString(final Context context, final String key, final String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
