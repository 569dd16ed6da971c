/*
 * Single callback that LoadingView calls instead of removing itself when its close button is
 * clicked.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

public interface LoadingListener {
    void closeLoading();
}
