/*
 * Error callback paired with PortalOpenCallback in openPortal: if the member-info request fails,
 * it only writes a warning, so the portal is not opened. The error code is not read.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;

/**
 * エラー時に呼ばれるコールバック
 * エラーログを出力する
 */
class PortalOpenFailureLogger implements ErrorCallback {

    final RewardActionManager actionManager;

    PortalOpenFailureLogger(RewardActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void notifyFailure(int errorCode) {
        Log.w("RakutenRewardAction", "Failed to get memberinformation when opening portal");
    }
}
