/*
 * Handles a failed member information request after sign out: unless the user opted out, it marks
 * the SDK offline, then reports failure 1002 through the sign out action.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

class SignoutOfflineCallback implements ErrorCallback {
    final SignoutAction signoutAction;

    SignoutOfflineCallback(SignoutAction signoutAction) {
        this.signoutAction = signoutAction;
    }

    @Override
    public void notifyFailure(int code) {
        if (!RakutenReward.getInstance().isOptedOut()) {
            SdkController.getInstance().updateStatus(Status.OFFLINE);
        }
        // Code 1002 still reaches the listener after the sign out page succeeded, because
        // notifyFailure exempts it.
        signoutAction.notifyFailure(1002);
    }
}
