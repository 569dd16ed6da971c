/*
 * Hides a banner's text layout when an animation ends, and ignores the animation's start and
 * repeat events.
 */
package jp.co.valvilio.reward.rewardsdk.achievement;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {
    final BannerStyle view;

    HideAnimationListener(BannerStyle view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Nothing to do
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE keeps the layout's space reserved, unlike GONE, so the surrounding views do
        // not reflow.
        view.textLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Nothing to do
    }
}
