/*
 * Looks up the device advertising ID through the Play Services client and saves it with
 * PrefsStore. An empty string is stored when tracking is limited, when the ID is null, or when the
 * lookup throws any exception. getAdvertisingIdInfo blocks and cannot be called on the main
 * thread, so run() has to execute on a background thread.
 */
package jp.co.valvilio.reward.rewardsdk.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.valvilio.reward.rewardsdk.storage.PrefsStore;

class AdvertisingIdFetcher implements Runnable {

    final SdkController owner;

    AdvertisingIdFetcher(SdkController controller) {
        owner = controller;
    }

    @Override
    public void run() {
        // Nothing is stored when the controller has no activity, because both the lookup and the
        // storage take their context from it.
        if (owner.activity == null) {
            Log.i("RakutenRewardSDK", "Activity is null");
            return;
        }
        try {
            // Fails with an exception when the Play Services ads library is not present
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(owner.activity);
            Context applicationContext = owner.activity.getApplicationContext();
            if (adInfo.isLimitAdTrackingEnabled() || (adInfo.getId() == null)) {
                PrefsStore.setAdid(applicationContext, "");
            } else {
                PrefsStore.setAdid(applicationContext, adInfo.getId());
            }
        } catch (Exception e) {
            Log.w("RakutenRewardSDK", "Advertisement ID is not available");
            PrefsStore.setAdid(owner.activity.getApplicationContext(), "");
        }
    }
}
