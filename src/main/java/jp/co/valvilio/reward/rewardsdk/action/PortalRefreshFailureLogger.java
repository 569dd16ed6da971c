/*
 * Error callback paired with NoOpPortalCallback in openPortalRefresh: a failed member-info request
 * only produces a warning log line, and the errorCode argument is not read.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

/**
 * エラー時に呼ばれるコールバック
 * エラーログを出力する
 */
class PortalRefreshFailureLogger implements ErrorCallback {

    final RewardActionManager actionManager;

    PortalRefreshFailureLogger(RewardActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void notifyFailure(int errorCode) {
        Log.w("RakutenRewardAction", "Failed to get memberinformation when opening portal");
    }
}
