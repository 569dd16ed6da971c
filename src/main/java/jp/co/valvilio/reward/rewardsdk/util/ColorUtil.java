package jp.co.valvilio.reward.rewardsdk.util;

import android.graphics.Color;

/**
 * Colours of the SDK's own views that are drawn without resources.
 */
public class ColorUtil {

    /**
     * Dark grey, readable on the white title bar.
     */
    public static int getTitleColor() {
        // 0x333333, fully opaque, because Color.rgb sets alpha to 0xFF.
        return Color.rgb(0x33, 0x33, 0x33);
    }
}
