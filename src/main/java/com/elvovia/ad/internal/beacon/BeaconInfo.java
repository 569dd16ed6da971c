package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.Ccid;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconType;

import java.util.Map;

// information about a beacon being processed
public final class BeaconInfo {
    @NonNull
    public final AdItem adItem;

    // ccid of the ad
    @NonNull
    public final Ccid ccid;

    // beacon type
    @NonNull
    public final BeaconType beaconType;

    @NonNull
    public final BeaconMode mode;

    public final boolean fullScreen;

    /**
     * Time and visibility thresholds are copied as given; nothing here checks their ranges.
     */
    public final long thresholdMs;
    public final double thresholdRatio;

    // whether the beacon has been started or not
    public boolean started;

    // whether the beacon has been finished or not
    public boolean finished;

    @Nullable
    public Beacon adBeacon;

    // beacon info; can be null
    @Nullable
    public Map<String, String> extras;

    public BeaconInfo(@NonNull AdItem adItem, @NonNull Ccid ccid, @NonNull BeaconType beaconType,
                      @NonNull BeaconMode mode, boolean fullScreen, long thresholdMs,
                      double thresholdRatio) {
        this.adItem = adItem;
        this.ccid = ccid;
        this.beaconType = beaconType;
        this.mode = mode;
        this.fullScreen = fullScreen;
        this.thresholdMs = thresholdMs;
        this.thresholdRatio = thresholdRatio;
    }
}
