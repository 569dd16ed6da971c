/*
 * Drives the SDK's connectivity receiver by faking the active network in Robolectric's
 * ConnectivityManager shadow and broadcasting CONNECTIVITY_ACTION. A local RewardServer answers
 * member information, so regaining the network can bring the SDK ONLINE and losing it sets it
 * OFFLINE. After the receiver is unregistered, broadcasts no longer change the status.
 */
package jp.co.valvilio.reward.rewardsdk.network.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    /**
     * Sets the active network to a connected Wi-Fi network or to none, sends the broadcast and
     * drains the main looper, so the receiver has already run when this returns.
     */
    private static void network(final Activity activity, final boolean connected) {
        final ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkBackAsksMemberInfoNetworkGoneGoesOffline() throws Exception {
        final Activity activity = RewardTestSupport.startSdk();
        final RewardServer server = new RewardServer(
                Base64.encodeToString("android-test".getBytes(), Base64.NO_WRAP));
        server.start();
        try {
            final SdkController controller = SdkController.getInstance();
            controller.registerNetworkReceiver(activity);

            // Back: not ONLINE, so member information is asked; its answer makes the SDK ONLINE.
            network(activity, true);
            RewardTestSupport.await(() -> RakutenReward.getInstance().getStatus() == Status.ONLINE);

            network(activity, false);
            // No wait is needed: the disconnect is handled while network() drains the looper.
            assertEquals(Status.OFFLINE, RakutenReward.getInstance().getStatus());

            // Unregistering twice is safe, and an unregistered receiver hears nothing.
            controller.unregisterNetworkReceiver(activity);
            controller.unregisterNetworkReceiver(activity);
            // The status is set to ONLINE directly, so a broadcast that still reached the receiver
            // would show up as OFFLINE.
            controller.updateStatus(Status.ONLINE);
            network(activity, false);
            assertEquals(Status.ONLINE, RakutenReward.getInstance().getStatus());
        } finally {
            server.stop();
        }
    }
}
