/*
 * Success listener that resumes a deferred action. performAction creates it when the reward host
 * is not allowed, and once member info loads it posts the stored action code with the same try
 * count, without a second host check.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;

/**
 * 成功時に呼ばれるコールバック
 * postActionを呼びなおす
 */
class RetryActionCallback implements ReadyListener {

    final RewardActionManager actionManager;
    final String actionCode;
    final int tryCount;

    RetryActionCallback(RewardActionManager actionManager, String actionCode, int tryCount) {
        this.actionManager = actionManager;
        this.actionCode = actionCode;
        this.tryCount = tryCount;
    }

    @Override
    public void rpgclientcallback() {
        actionManager.postAction(actionCode, tryCount);
    }
}
