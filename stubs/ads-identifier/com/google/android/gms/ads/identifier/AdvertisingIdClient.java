/*
 * STAND-IN for Google Play Services' com.google.android.gms.ads.identifier.AdvertisingIdClient,
 * which is not served from a public Maven repository. It is compiled with the main code so that
 * core.AdvertisingIdFetcher finds the class. It has no ad service behind it: it answers with one
 * advertising id made for this process, tracking not limited. Only a test changes what it answers,
 * through answerForTest; nothing in the SDK, its start or its settings reaches that hook.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    // What getAdvertisingIdInfo answers; a failure wins over the info
    private static Info answer = new Info(UUID.randomUUID().toString(), false);
    private static IOException failure;

    /**
     * Like Play Services, looks up the device's advertising id; call it off the main thread.
     *
     * @param context any context
     * @return the advertising id and whether the user limited ad tracking
     * @throws IOException when the ad service cannot be reached
     */
    public static synchronized Info getAdvertisingIdInfo(final Context context) throws IOException {
        // Context and calling thread go unchecked here, unlike Play Services, which throws
        // IllegalStateException when called on the main thread.
        if (failure != null) {
            throw failure;
        }
        return answer;
    }

    /**
     * TEST-ONLY hook: sets what getAdvertisingIdInfo answers from now on.
     *
     * @param info  the info to answer with
     * @param error when not null, thrown instead of answering
     */
    public static synchronized void answerForTest(final Info info, final IOException error) {
        answer = info;
        failure = error;
    }

    /**
     * The advertising id and the user's limit-ad-tracking choice.
     */
    public static final class Info {

        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(final String advertisingId, final boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
