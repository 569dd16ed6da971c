/*
 * Beacon modes with fixed integer codes: NORMAL is 0, FULL_SCREEN is 1.
 */
package com.elvovia.ad.internal.beacon;

public enum BeaconMode {
    NORMAL(0), FULL_SCREEN(1);

    public final int code;
    private BeaconMode(int code) {
        this.code = code;
    }
}
