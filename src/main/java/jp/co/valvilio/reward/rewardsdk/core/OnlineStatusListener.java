/*
 * On the ready callback, marks the controller ONLINE and then, if the controller holds an
 * activity, flushes its pending actions against that activity. With no activity, only the status
 * changes.
 */
package jp.co.valvilio.reward.rewardsdk.core;

import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;

class OnlineStatusListener implements ReadyListener {

    final SdkController owner;

    OnlineStatusListener(SdkController controller) {
        owner = controller;
    }

    @Override
    public void rpgclientcallback() {
        // notify the sdk that we're online
        owner.updateStatus(Status.ONLINE);

        if (owner.activity != null) {
            owner.flushPendingActions(owner.activity);
        }
    }
}
