/*
 * Success listener that RewardActionManager.openPortal passes to requestMemberInfo when the reward
 * host is not yet allowed; once member info arrives, it opens the portal.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;

/**
 * 成功時に呼ばれるコールバック
 * Portalを表示する
 */
class PortalOpenCallback implements ReadyListener {

    final RewardActionManager actionManager;

    PortalOpenCallback(RewardActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void rpgclientcallback() {
        SdkController.getInstance().openPortal();
    }
}
