/*
 * Exercises the SDK controller singleton under Robolectric. It covers session start, how
 * member-information answers set the status, app-code changes, the ten-minute session window,
 * initialization, opt-in sync, the offline action queue and the advertising-id background task.
 * Each test drives the controller through an activity while a local RewardServer answers, or while
 * none runs, and waits with RewardTestSupport.await for asynchronous status changes on the shared
 * reward object. The controller, the reward object and the action manager live for the whole
 * process, so setUp resets the activity, the manager, the status, the user and the manifest app
 * code before every test. tearDown unregisters the network receiver and stops any server a test
 * started.
 */
package jp.co.valvilio.reward.rewardsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.action.AppInfo;
import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.storage.FeatureFlags;
import jp.co.valvilio.reward.rewardsdk.storage.PrefsStore;
import jp.co.valvilio.reward.rewardsdk.storage.database.ActionQueue;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

@RunWith(RobolectricTestRunner.class)
public class SdkControllerTest {

    /**
     * The Base64 form of a readable name, built by code() in the same way as the codes handed to
     * RewardServer, so manifest and server agree only when both come from the same text.
     */
    private static final String APP_CODE = code("demo-android-app");
    /**
     * Read once from the settings and used as the cookie host when checking that an app-code
     * change clears member cookies.
     */
    private static final String HOST = ConfigProvider.getInstance().get("rewardhost");

    /**
     * Both fields hold process-wide singletons, so state set in one test carries into the next
     * unless setUp resets it.
     */
    private final SdkController controller = SdkController.getInstance();
    private final RakutenReward reward = RakutenReward.getInstance();
    private Context context;
    private Activity activity;
    /**
     * Stays null in tests that start no server; tearDown stops it only when it is set.
     */
    private RewardServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller is one for the process: drop the activity of an earlier test
        controller.activity = activity;
        // and the actions' manager, whose member information request of an earlier test may never answer
        ReflectionHelpers.setStaticField(RewardActionManager.class, "instance", null);
        // Every test starts OFFLINE with an empty user, so a wait for ONLINE or APPCODEINVALID can
        // only pass through a change made in that test.
        reward.setStatus(Status.OFFLINE);
        reward.setUser(new RakutenRewardUser());
        // Puts APP_CODE in the manifest meta-data; appCodeDecidesStatusAndDropsOldCodesData
        // replaces it with other codes.
        useAppCode(APP_CODE);
    }

    @After
    public void tearDown() {
        controller.unregisterNetworkReceiver(activity);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startSessionGoesOnlineWhenMemberInfoAnswers() throws Exception {
        server = new RewardServer(APP_CODE);
        server.start();

        controller.startSession(activity);

        // startSession returns before member information answers: the status is still OFFLINE
        // right after the call, yet the app code is already stored, and ONLINE arrives later.
        assertEquals(Status.OFFLINE, reward.getStatus());
        assertEquals(APP_CODE, PrefsStore.getAppCode(context));
        RewardTestSupport.await(() -> reward.getStatus() == Status.ONLINE);
    }

    @Test
    public void memberInfoFailureDecidesStatus() throws Exception {
        // The server does not know the code: 400 means an invalid app code
        server = new RewardServer(code("other-android-app"));
        server.start();
        controller.startSession(activity);
        // The server answers 400 for a code it does not know, and the status moves to
        // APPCODEINVALID.
        RewardTestSupport.await(() -> reward.getStatus() == Status.APPCODEINVALID);

        // No server at all: offline
        server.stop();
        // Setting ONLINE first means the wait below can only pass if the resume path moves the
        // status back to OFFLINE once no server answers.
        reward.setStatus(Status.ONLINE);
        // A null activity keeps the stored one
        controller.onActivityResumed(null);
        RewardTestSupport.await(() -> reward.getStatus() == Status.OFFLINE);
    }

    @Test
    public void appCodeDecidesStatusAndDropsOldCodesData() throws Exception {
        // A server that knows the code would make the SDK ONLINE if it were asked.
        server = new RewardServer(code("demo-ios-app"));
        server.start();
        // The manifest now holds a code that differs from the stored APP_CODE, and a queued action
        // and a member cookie are planted so the test can check that the change clears them.
        useAppCode(code("demo-ios-app"));
        PrefsStore.setAppCode(context, APP_CODE);
        ActionQueue.insert(context, ActionQueue.create(context, "open", new Date()));
        HostChecker.getCookieManager().setCookie(HOST, "rewardmember=m1; path=/");

        controller.startSession(activity);

        // Decided synchronously: right after startSession, with no wait, the status is
        // APPCODEINVALID and the session time, queue, host allowance and availability are all
        // reset.
        assertEquals(Status.APPCODEINVALID, reward.getStatus());
        assertNull(PrefsStore.getLastSessionTime(context));
        assertEquals(0, ActionQueue.getCount(context));
        assertFalse(HostChecker.isHostAllowed(HOST));
        assertFalse(controller.isSdkAvailable());

        // The same code again keeps the queue
        ActionQueue.insert(context, ActionQueue.create(context, "open", new Date()));
        controller.startSession(activity);
        assertEquals(1, ActionQueue.getCount(context));
        // Waiting 300 ms and draining the main looper gives any stray member-information answer
        // time to arrive, and the status must still be APPCODEINVALID.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.APPCODEINVALID, reward.getStatus());

        // No app code in the manifest at all
        useAppCode(null);
        controller.startSession(activity);
        assertEquals(Status.APPCODEINVALID, reward.getStatus());
    }

    @Test
    public void sessionStartsOnceWithinTenMinutes() throws Exception {
        server = new RewardServer(APP_CODE);
        server.start();
        controller.startSession(activity);
        RewardTestSupport.await(() -> reward.getStatus() == Status.ONLINE);
        // The session time stamped by the first start, compared after each later resume.
        final String started = PrefsStore.getLastSessionTime(context);

        reward.setStatus(Status.OFFLINE);
        // A resume within ten minutes of the stored time asks member information again, since the
        // status goes back to ONLINE, but keeps the stored session time.
        controller.onActivityResumed(activity);
        RewardTestSupport.await(() -> reward.getStatus() == Status.ONLINE);
        assertEquals(started, PrefsStore.getLastSessionTime(context));

        // Eleven minutes later, and with a date that does not parse, a new session starts
        for (String last : new String[]{DateUtils.format(new Date(System.currentTimeMillis() - 660_000)), "x"}) {
            PrefsStore.setLastSessionTime(context, last);
            reward.setStatus(Status.OFFLINE);
            controller.onActivityResumed(activity);
            RewardTestSupport.await(() -> reward.getStatus() == Status.ONLINE);
            // The stored session time must differ from the planted one, which shows a new session
            // was stamped.
            assertFalse(last.equals(PrefsStore.getLastSessionTime(context)));
        }
    }

    @Test
    public void initializeCreatesDatabaseAndSyncsFlags() {
        // The UI flag is turned off before initialize, so the assertions below show that
        // initialize copies the stored flags onto the reward object.
        FeatureFlags.setUiEnabled(context, false);

        controller.initialize(activity);

        assertTrue(context.getDatabasePath("rewardsdk.db").exists());
        // No server runs here, so the status stays OFFLINE after initialize.
        assertEquals(Status.OFFLINE, reward.getStatus());
        assertEquals(APP_CODE, PrefsStore.getAppCode(context));
        assertFalse(reward.isUiEnabled());
        assertFalse(reward.isOptedOut());
    }

    @Test
    public void optInStateDecidesAvailabilityAfterSync() {
        // Opting out and syncing copies the opt-out onto the reward object and makes the SDK
        // unavailable; the UI flag keeps its default of true.
        controller.saveOptInState(false);
        controller.syncSettings(activity);
        assertTrue(context.getDatabasePath("rewardsdk.db").exists());
        assertTrue(reward.isOptedOut());
        assertTrue(reward.isUiEnabled());
        assertFalse(controller.isSdkAvailable());

        // Opting back in with the UI flag stored as false checks that sync copies both values.
        controller.saveOptInState(true);
        FeatureFlags.setUiEnabled(context, false);
        controller.syncSettings(activity);
        assertFalse(reward.isOptedOut());
        assertFalse(reward.isUiEnabled());
        assertTrue(controller.isSdkAvailable());

        // Availability also depends on the status: APPCODEINVALID makes it false even when the
        // user is opted in.
        reward.setStatus(Status.APPCODEINVALID);
        assertFalse(controller.isSdkAvailable());
    }

    @Test
    public void offlineQueueIsCappedAndFlushedWhenOnline() throws Exception {
        // Two missions, "open" worth 10 points and "old" worth 20, used to see which queued
        // actions are sent.
        server = new RewardServer(APP_CODE).addMission("open", "m1", "Open", 10, null)
                .addMission("old", "m2", "Old", 20, null);
        server.start();
        controller.startSession(activity);

        // Still offline: actions are queued up to the configured count
        for (int i = 0; i <= 50; i++) {
            reward.logAction("open");
        }
        assertEquals(50, ActionQueue.getCount(context));
        // One from an earlier day is no longer logged
        ActionQueue.insert(context, ActionQueue.create(context, "old", new Date(System.currentTimeMillis() - 86_400_000L)));

        RewardTestSupport.await(() -> reward.getStatus() == Status.ONLINE);
        // Once ONLINE, the queued actions have been flushed, leaving the queue empty.
        assertEquals(0, ActionQueue.getCount(context));

        controller.onActivityResumed(activity);
        RewardTestSupport.await(() -> reward.getUser().getPoint() > 0);
        // The total is exactly 10, the open mission's value, with nothing from the 20-point old
        // mission.
        assertEquals(10, reward.getUser().getPoint());
    }

    @Test
    public void backgroundTaskStoresAdvertisingId() throws Exception {
        try {
            // answerForTest makes the client return the given info, or throw the given exception
            // when info is null.
            AdvertisingIdClient.answerForTest(new AdvertisingIdClient.Info("ad-1", false), null);
            controller.initialize(activity);
            // initialize starts the background fetch, and the id arrives asynchronously.
            RewardTestSupport.await(() -> "ad-1".equals(PrefsStore.getAdid(context)));

            // The Info constructor's second argument is the limit-ad-tracking flag; with it set,
            // the fetcher stores an empty id instead of "ad-2".
            AdvertisingIdClient.answerForTest(new AdvertisingIdClient.Info("ad-2", true), null);
            new AdvertisingIdFetcher(controller).run();
            assertEquals("", PrefsStore.getAdid(context));

            PrefsStore.setAdid(context, "ad-1");
            // A failing lookup also replaces the previously stored "ad-1" with an empty id.
            AdvertisingIdClient.answerForTest(null, new IOException("no service"));
            new AdvertisingIdFetcher(controller).run();
            assertEquals("", PrefsStore.getAdid(context));
        } finally {
            // Resets the client's answer so that later tests in the same process do not see the
            // failure.
            AdvertisingIdClient.answerForTest(new AdvertisingIdClient.Info("ad-0", false), null);
        }
    }

    private static String code(String text) {
        // NO_WRAP keeps the encoded code on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private void useAppCode(String appCode) {
        final Bundle metaData = new Bundle();
        metaData.putString("jp.co.valvilio.rewardsdk.appcode", appCode);
        context.getApplicationInfo().metaData = metaData;
        // AppInfo rereads the app code only when refreshAppCode is called, so the new meta-data
        // would otherwise go unseen.
        AppInfo.getInstance(context).refreshAppCode(context);
    }

}
