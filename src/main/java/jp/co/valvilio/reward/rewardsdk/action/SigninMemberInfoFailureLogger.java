/*
 * Error callback for the sign-in member-info request: it logs a warning and reports failure to the
 * SigninAction with the fixed code 1002, whatever code it receives.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

/**
 * エラー時に呼ばれるコールバック
 */
class SigninMemberInfoFailureLogger implements ErrorCallback {

    final SigninAction signinManager;

    SigninMemberInfoFailureLogger(SigninAction signinManager) {
        this.signinManager = signinManager;
    }

    @Override
    public void notifyFailure(int errorCode) {
        Log.w("SigninAction", "Failed to get memberinformation when opening portal");
        signinManager.notifyFailure(1002);
    }
}
