/*
 * Success listener that openPortalRefresh hands to the member-info request, so the request runs
 * with no follow-up step.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;

/**
 * 成功時に呼ばれるコールバック
 * 何もしない
 */
class NoOpPortalCallback implements ReadyListener {

    final RewardActionManager actionManager;

    NoOpPortalCallback(RewardActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void rpgclientcallback() {
    }
}
