/*
 * Callbacks for an error view: one to retry, one to close it.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

public interface ErrorViewListener {

    void retryClick();
    void closeErrorView();
}
