/*
 * Shows achievement popups through SdkController and checks what appears in the activity's content
 * view and what each button does. A RewardPopup of the chosen style is built around one fixed
 * mission worth 10 points. The modal shows title and points, and its Claim button removes it and
 * starts an activity with the reward home URL. The banner hides its text after an animation, and
 * its Close button removes it without starting anything. After either button, hasOpenView is
 * false.
 */
package jp.co.valvilio.reward.rewardsdk.achievement;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.content;
import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.find;
import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.model.popup.PopupStyle;
import jp.co.valvilio.reward.rewardsdk.model.popup.RewardPopup;
import jp.co.valvilio.reward.rewardsdk.storage.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class AchievementPopupTest {

    /**
     * Mission "m1" named "First launch", worth 10 points; the popups render this name and point
     * count.
     */
    private final MissionAchievementData data =
            new MissionAchievementData("m1", "First launch", 10, new Date());

    private RewardPopup popup(final PopupStyle style) {
        return new RewardPopup() {
            @Override
            public PopupStyle getStyle() {
                return style;
            }

            @Override
            public MissionAchievementData getData() {
                return data;
            }
        };
    }

    @Test
    public void modalShowsAchievementAndClaimClosesItThenClaims() {
        final Activity app = RewardTestSupport.startSdk();
        // Member and first-user state are set before the popup, and the started activity checked
        // at the end depends on them.
        RewardTestSupport.knownMember();
        PrefsStore.setFirstUser(app, false);

        SdkController.getInstance().showPopup(popup(PopupStyle.MODAL));

        final ModalView modal = find(content(app), ModalView.class);
        assertNotNull(findText(modal, "First launch"));
        // Points are rendered with a " points" suffix.
        assertNotNull(findText(modal, "10 points"));
        // One click both removes the modal and starts the activity checked below.
        findText(modal, "Claim").performClick();
        assertNull(find(content(app), ModalView.class));
        assertFalse(SdkController.getInstance().hasOpenView());
        // The claim is made: the signed-out member gets the portal.
        assertEquals(RewardTestSupport.rewardUrl("rewardhome"),
                shadowOf(app).getNextStartedActivity().getStringExtra("weburl"));
    }

    @Test
    public void bannerTextHidesAfterItsAnimationAndCloseHidesBanner() {
        final Activity app = RewardTestSupport.startSdk();

        SdkController.getInstance().showPopup(popup(PopupStyle.BANNER));

        final BannerStyle banner = find(content(app), BannerStyle.class);
        assertNotNull(findText(banner.textLayout, "First launch"));
        assertEquals(View.VISIBLE, banner.textLayout.getVisibility());
        // Four seconds of simulated looper time let the text animation finish while the banner
        // itself stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, banner.textLayout.getVisibility());

        findText(banner, "Close").performClick();
        assertNull(find(content(app), BannerStyle.class));
        assertFalse(SdkController.getInstance().hasOpenView());
        // Unlike Claim, Close starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
