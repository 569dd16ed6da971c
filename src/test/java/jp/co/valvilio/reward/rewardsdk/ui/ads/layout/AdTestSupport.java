package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

final class AdTestSupport {

    private AdTestSupport() {
    }

    /**
     * Runs the main looper until the condition holds (ad requests answer on a background thread
     * and report on the main looper), failing after five seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
