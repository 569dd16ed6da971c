/*
 * Error callback that performAction uses when the reward host is not allowed yet: if member info
 * fails to load, the action is neither posted nor retried here, and only a warning is logged.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

/**
 * エラー時に呼ばれるコールバック
 * エラーログを出力する
 */
class PostActionFailureLogger implements ErrorCallback {

    final RewardActionManager actionManager;

    PostActionFailureLogger(RewardActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void notifyFailure(int errorCode) {
        Log.w("RakutenRewardAction", "Failed to get memberinformation when posting action");
    }
}
