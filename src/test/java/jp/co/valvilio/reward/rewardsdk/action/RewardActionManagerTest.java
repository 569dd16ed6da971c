/*
 * Runs RewardActionManager against a local RewardServer and a started SDK. It covers member-info
 * sync, achievement notices and popups, action posts with and without the member cookie, retries
 * that end in the offline action queue, mission fetching and client error logs. Each test first
 * calls startOnline. That resets the manager singleton, starts the server with the "open" and
 * "read" missions, starts the SDK with two recording listeners, and waits until the status is
 * ONLINE. The tests count the listener lists to see how often the SDK notified, and the server is
 * stopped after each test.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.await;
import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.achievement.BannerStyle;
import jp.co.valvilio.reward.rewardsdk.achievement.ModalView;
import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.config.RewardConfiguration;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.api.ui.RewardButtonManager;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.storage.database.ActionQueue;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardActionManagerTest {

    // The app code that RewardTestSupport gives the app: Base64 of "android-test"
    private static final String APP_CODE = "YW5kcm9pZC10ZXN0";

    /**
     * Every user the app listener is told about, in order.
     */
    private final List<RakutenRewardUser> users = new ArrayList<>();
    private final List<MissionAchievementData> unclaimed = new ArrayList<>();
    /**
     * Achievements offered to the button listener, kept apart from the app listener's so both
     * deliveries can be checked.
     */
    private final List<MissionAchievementData> buttonUnclaimed = new ArrayList<>();
    private RewardServer server;
    private Activity activity;

    /**
     * Starts the replacement server, knowing the given app code, with a modal and a banner
     * mission, and a session of the app (APP_CODE), the app listening.
     */
    private void start(String serverAppCode) throws Exception {
        // A new manager: nothing in flight from an earlier test.
        java.lang.reflect.Field instance = RewardActionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Arguments are action name, mission code, title, points and popup style. Performing
        // "open" earns m-open's 10 points with a modal; performing "read" earns m-read's 5 with a
        // banner.
        server = new RewardServer(serverAppCode)
                .addMission("open", "m-open", "Open", 10, "MODAL")
                .addMission("read", "m-read", "Read", 5, "BANNER");
        server.start();
        activity = RewardTestSupport.startSdk();
        RakutenReward.getInstance().setListener(new Recorder(users, unclaimed));
        // The button listener gets a throwaway users list; only its achievements are checked.
        RewardButtonManager.getInstance().addButton(new Recorder(new ArrayList<>(), buttonUnclaimed));
        // Starting the session sends the first member-info request, whose answer brings the SDK
        // online.
        SdkController.getInstance().startSession(activity);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startOnline() throws Exception {
        start(APP_CODE);
        // Every test therefore begins after that first answer has been handled.
        await(() -> RakutenReward.getInstance().getStatus() == Status.ONLINE);
    }

    @Test
    public void memberInfoSyncUpdatesUserNotifiesAchievementShowsModalAndPostsPresentUi() throws Exception {
        startOnline();
        // The first answer carries the same (empty) user: nobody is told.
        assertTrue(users.isEmpty());
        // The server records the "open" action. The next answer differs from the stored user, so
        // onUserUpdated fires once, with 10 points and one unclaimed achievement, delivered to
        // both listeners.
        RewardActionManager.getInstance().performAction("open", 0);
        sync();
        assertEquals(1, users.size());
        assertEquals(10, RakutenReward.getInstance().getUser().getPoint());
        assertEquals(1, RakutenReward.getInstance().getUser().getUnclaimed());
        assertEquals("m-open", unclaimed.get(0).getMissionCode());
        assertEquals("m-open", buttonUnclaimed.get(0).getMissionCode());
        // The modal appears because m-open's style is MODAL and UI sync is on.
        assertNotNull(RewardTestSupport.find(RewardTestSupport.content(activity), ModalView.class));
        // Present UI was posted, so the achievement is not offered again; the user is unchanged.
        sync();
        assertEquals(1, unclaimed.size());
        assertEquals(1, users.size());
    }

    @Test
    public void bannerWithoutUiPostsNoPresentUiAndSecondRequestInFlightSendsNothing() throws Exception {
        startOnline();
        // Turning UI sync off still lets the banner show below.
        RakutenReward.getInstance().syncUiEnabled(false);
        RewardActionManager.getInstance().performAction("read", 0);
        sync();
        assertNotNull(RewardTestSupport.find(RewardTestSupport.content(activity), BannerStyle.class));
        assertNull(RewardTestSupport.find(RewardTestSupport.content(activity), ModalView.class));
        final int[] calls = {0, 0};
        // Issued back to back: the first is still in flight when the second arrives, so the second
        // sends nothing and its callback never runs.
        RewardActionManager.getInstance().requestMemberInfo(false, () -> calls[0]++, null);
        RewardActionManager.getInstance().requestMemberInfo(false, () -> calls[1]++, null);
        await(() -> calls[0] == 1);
        sync();
        assertEquals(0, calls[1]);
        // No present UI was posted: each answer offers the achievement again.
        assertEquals(3, unclaimed.size());
    }

    @Test
    public void logActionPostsDirectlyOrAfterMemberInfo() throws Exception {
        startOnline();
        final String host = ConfigProvider.getInstance().get("rewardhost");
        // This host check is true here and false after the host's cookies are cleared, so it
        // tracks the member cookie.
        assertTrue(HostChecker.isHostAllowed(host));
        RewardActionManager.getInstance().performAction("open", 0);
        sync();
        assertEquals(10, RakutenReward.getInstance().getUser().getPoint());
        // Without the member cookie the server knows a new member, reached once member
        // information has loaded; the action is posted after it.
        HostChecker.clearCookies(host, HostChecker.getCookieManager());
        assertFalse(HostChecker.isHostAllowed(host));
        RewardActionManager.getInstance().performAction("read", 0);
        // True again once member information has reloaded, which comes before the action post.
        await(() -> HostChecker.isHostAllowed(host));
        // The action's answer carries the user as the post left it
        await(() -> RakutenReward.getInstance().getUser().getPoint() == 5);
    }

    @Test
    public void failedActionIsRetriedThenQueuedOffline() throws Exception {
        startOnline();
        // With no server, every post fails with a connection error.
        server.stop();
        // Cleared so that only this action's failed posts are counted.
        ShadowLog.clear();
        RewardActionManager.getInstance().performAction("open", 0);
        // After its retries, the action is stored once in the queue under its name.
        await(() -> ActionQueue.getCount(activity) == 1);
        assertEquals("open", ActionQueue.getAll(activity).get(0).getName());
        // Posted as many times as the setting says (each post that finds no server logs once)
        assertEquals(3, ShadowLog.getLogsForTag("LoyaltyKit").stream()
                .filter(log -> log.msg.equals("Connection failed")).count());
    }

    @Test
    public void fetchMissionsPutsMissionsOnUser() throws Exception {
        startOnline();
        RewardActionManager.getInstance().performAction("open", 0);
        // Both missions are earned before fetching, so the fetched list holds two, with m-read
        // second at 5 points.
        RewardActionManager.getInstance().performAction("read", 0);
        final boolean[] done = {false};
        RewardActionManager.getInstance().fetchMissions(() -> done[0] = true);
        await(() -> done[0]);
        List<MissionAchievementData> missions = RakutenReward.getInstance().getUser().getAchievementsList();
        assertEquals(2, missions.size());
        assertEquals("m-read", missions.get(1).getMissionCode());
        assertEquals(5, missions.get(1).getPoint());
        // Identity, not equality: the last user delivered to the listener holds the very list
        // object the SDK user returns.
        assertTrue(users.get(users.size() - 1).getAchievementsList() == missions);
    }

    @Test
    public void clientErrorLogPostedOnlyWhenConfigured() throws Exception {
        startOnline();
        // With client errors off, this first log is dropped; only the log sent after turning them
        // on reaches the server.
        RewardConfiguration.getInstance().setClienterror(false);
        RewardActionManager.getInstance().sendClientErrorLog(new JSONObject().put("error", "off"));
        RewardConfiguration.getInstance().setClienterror(true);
        RewardActionManager.getInstance().sendClientErrorLog(new JSONObject().put("error", "on"));
        await(() -> server.getClientErrors().size() == 1);
        // The extra sync gives any late post time to arrive, so a count still at one shows the
        // "off" log was never sent.
        sync();
        assertEquals(1, server.getClientErrors().size());
        assertEquals("on", new JSONObject(server.getClientErrors().get(0)).getString("error"));
    }

    /**
     * Records user updates and offered achievements into the lists it is given; state changes are
     * ignored.
     */
    private static final class Recorder implements RakutenRewardListener {
        final List<RakutenRewardUser> users;
        final List<MissionAchievementData> unclaimed;

        Recorder(List<RakutenRewardUser> users, List<MissionAchievementData> unclaimed) {
            this.users = users;
            this.unclaimed = unclaimed;
        }

        @Override
        public void onSDKStateChanged(Status status) {
        }

        @Override
        public void onUnclaimedAchievement(MissionAchievementData achievement) {
            unclaimed.add(achievement);
        }

        @Override
        public void onUserUpdated(RakutenRewardUser user) {
            users.add(user);
        }
    }
}
