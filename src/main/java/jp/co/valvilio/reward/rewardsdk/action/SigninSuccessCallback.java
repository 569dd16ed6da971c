/*
 * Success listener that continues sign-in: once the awaited request succeeds, it asks the
 * SigninAction to load its sign-in page.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;

/**
 * 成功時に呼ばれるコールバック
 * サインインページを読み込む
 */
class SigninSuccessCallback implements ReadyListener {

    final SigninAction signinManager;

    SigninSuccessCallback(SigninAction signinManager) {
        this.signinManager = signinManager;
    }

    @Override
    public void rpgclientcallback() {
        signinManager.loadSigninPage();
    }
}
