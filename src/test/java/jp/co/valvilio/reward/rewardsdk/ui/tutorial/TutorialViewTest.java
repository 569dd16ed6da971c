/*
 * Checks the tutorial view that showToolbar brings up. Its "Sign in" control closes it and starts
 * the SDK activity on the home URL, and its "Close" control closes it without starting anything.
 * It does not appear while an achievement modal is showing. Views are found in the activity's
 * content through RewardTestSupport helpers.
 */
package jp.co.valvilio.reward.rewardsdk.ui.tutorial;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.content;
import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.find;
import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.achievement.ModalView;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardSDKActivity;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.model.popup.PopupStyle;
import jp.co.valvilio.reward.rewardsdk.model.popup.RewardPopup;

@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest {

    @Test
    public void signinControlClosesTutorialAndOpensPortalCloseControlOnlyCloses() {
        final Activity app = RewardTestSupport.startSdk();
        // Sets up a known member before the toolbar is shown.
        RewardTestSupport.knownMember();
        final SdkController controller = SdkController.getInstance();

        controller.showToolbar();
        findText(content(app), "Sign in").performClick();
        assertNull(find(content(app), TutorialView.class));
        // getNextStartedActivity takes the recorded intent off the queue, so a later null means
        // that nothing else was started.
        final Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(RakutenRewardSDKActivity.class.getName(), portal.getComponent().getClassName());
        // The portal opens on the URL that rewardUrl gives for the "rewardhome" setting.
        assertEquals(RewardTestSupport.rewardUrl("rewardhome"), portal.getStringExtra("weburl"));

        // A second showToolbar brings the tutorial back, so it is not shown only once.
        controller.showToolbar();
        assertNotNull(find(content(app), TutorialView.class));
        findText(content(app), "Close").performClick();
        assertNull(find(content(app), TutorialView.class));
        assertNull(shadowOf(app).getNextStartedActivity());
        // After Close, the controller reports no open view.
        assertFalse(controller.hasOpenView());
    }

    @Test
    public void noTutorialWhileAchievementShows() {
        final Activity app = RewardTestSupport.startSdk();
        final MissionAchievementData data = new MissionAchievementData("m1", "First launch", 10, new Date());
        // A modal achievement popup built inline, which is showing when the toolbar is requested.
        SdkController.getInstance().showPopup(new RewardPopup() {
            @Override
            public PopupStyle getStyle() {
                return PopupStyle.MODAL;
            }

            @Override
            public MissionAchievementData getData() {
                return data;
            }
        });

        SdkController.getInstance().showToolbar();

        // The modal stays up and the tutorial is held back.
        assertNotNull(find(content(app), ModalView.class));
        assertNull(find(content(app), TutorialView.class));
    }
}
