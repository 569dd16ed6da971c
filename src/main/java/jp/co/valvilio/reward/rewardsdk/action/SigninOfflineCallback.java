/*
 * Error callback for sign-in requests. When a request fails and the user has not opted out, it
 * sets the SDK status to OFFLINE. In every case it then reports failure to the SigninAction with
 * the fixed code 1002, ignoring the code it received.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

class SigninOfflineCallback implements ErrorCallback {

    final SigninAction signinManager;

    SigninOfflineCallback(SigninAction signinManager) {
        this.signinManager = signinManager;
    }

    @Override
    public void notifyFailure(int errorCode) {
        if (!RakutenReward.getInstance().isOptedOut()) {
            SdkController.getInstance().updateStatus(Status.OFFLINE);
        }
        signinManager.notifyFailure(1002);
    }

}
