/*
 * Turns a failure code into a controller status: HTTP 400 becomes APPCODEINVALID, and every other
 * code becomes OFFLINE.
 */
package jp.co.valvilio.reward.rewardsdk.core;

import java.net.HttpURLConnection;

import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

class ErrorStatusListener implements ErrorCallback {

    final SdkController owner;

    ErrorStatusListener(SdkController controller) {
        owner = controller;
    }

    @Override
    public void notifyFailure(int code) {
        // notify the sdk accordingly
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            owner.updateStatus(Status.APPCODEINVALID);
        } else {
            owner.updateStatus(Status.OFFLINE);
        }
    }
}
