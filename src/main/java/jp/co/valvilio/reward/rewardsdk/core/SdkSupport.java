package jp.co.valvilio.reward.rewardsdk.core;

import android.os.Build;

/**
 * Tells whether the SDK runs on this device.
 */
public class SdkSupport {

    /**
     * Android versions before 4.0 (API 14) are too old for the SDK: it sends no requests there,
     * loads no ads and shows the notice dialog instead.
     *
     * @return true when the SDK is not supported on this device
     */
    public static boolean isUnsupported() {
        // Compares the running device's API level, not the build target.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
