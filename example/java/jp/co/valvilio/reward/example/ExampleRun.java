package jp.co.valvilio.reward.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

/**
 * Launches ExampleActivity under Robolectric against the reward-server replacement on this machine
 * and prints what the app saw: each status change, user update and unclaimed achievement, and the
 * portal URL that was opened. The app is then resumed, as when the member comes back from the
 * portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The app code string is passed as it stands. The mission is achieved by the action
        // ExampleActivity logs in onCreate, and is worth 10 points.
        final RewardServer server = new RewardServer("ZXhhbXBsZS1hbmRyb2lkLWFwcA==")
                .addMission("open_example", "example_mission", "Open the example", 10, "MODAL");
        server.start();
        try {
            final ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
            Intent portal = null;
            // One 20-second deadline covers both loops, so the second loop gets only the time the
            // first leaves.
            final long end = System.currentTimeMillis() + 20000;
            // The loop keeps going until the portal has opened and the member has points, or until
            // the deadline.
            while (System.currentTimeMillis() < end
                    && (portal == null || RakutenReward.getInstance().getUser().getPoint() == 0)) {
                // Runs the work queued on the main looper; without it, the callbacks to the
                // activity stay queued.
                shadowOf(Looper.getMainLooper()).idle();
                if (portal == null) {
                    // Each call takes the intent off the list, so it is asked for only until the
                    // first one arrives.
                    portal = shadowOf(app.get().getApplication()).getNextStartedActivity();
                }
                // Gives the server and background threads time to work between idles.
                Thread.sleep(50);
            }
            System.out.println("portal: " + (portal == null ? "not opened" : portal.getStringExtra("weburl")));
            // Back from the portal: the resumed app syncs, and the achievement pops up
            app.pause().resume();
            while (System.currentTimeMillis() < end && !SdkController.getInstance().hasOpenView()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            // Stopped even when the run throws.
            server.stop();
        }
    }
}
