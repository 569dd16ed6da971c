/*
 * Decides whether a viewability value meets a threshold ratio.
 */
package com.elvovia.ad.internal.beacon;

public final class ThresholdChecker {
    public static boolean isThresholdReached(double viewability, double thresholdRatio) {
        // A ratio of zero or below means any positive viewability passes.
        if (thresholdRatio <= 0) {
            return viewability > 0;
        }
        // Ratios above 0.99 are capped, so with a ratio of 1.0 a viewability of 0.99 already
        // passes.
        return viewability >= Math.min(thresholdRatio, 0.99);
    }
}
