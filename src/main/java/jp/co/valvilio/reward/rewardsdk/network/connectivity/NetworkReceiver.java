/*
 * Checks the active network on each broadcast and reports the result to the listener given at
 * construction. Nothing is remembered between broadcasts, so two broadcasts in the same state call
 * the listener twice.
 */
package jp.co.valvilio.reward.rewardsdk.network.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.valvilio.reward.rewardsdk.api.listener.TaskLifecycleListener;

/**
 * Receives the connectivity broadcasts: onStart when the network is connected, onFinish when it
 * is gone.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private final TaskLifecycleListener listener;

    public NetworkReceiver(final TaskLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as disconnected and leads to onFinish, as does
        // having no active network.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            listener.onStart();
        } else {
            listener.onFinish();
        }
    }
}
