/*
 * Maps the integer beacon type codes to named constants and back; fromValue scans every constant
 * and throws AdException with ENUM_UNKNOWN_BEACON_TYPE and the raw code when none matches.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum BeaconType {
    IMPRESSION(1),
    VIEW_THROUGH(2),
    REDIRECT(3),
    PLAY_TIME(4),
    QUESTIONNAIRE(5),
    LOAD(7),
    CLOSE(8),
    PAUSE(9),
    RESUME(10),
    REPLAY(11),

    /**
     * Codes 6, 12 and 13 have no constant, so fromValue rejects them.
     */
    PROXY_SEND(14),
    ENTER_FULL_SCREEN(15),
    EXIT_FULL_SCREEN(16),
    SEEK(17),
    VIMP(18),
    OPEN_URL(19),
    READY(20),
    STALLED(21),
    RECOVERED(22);

    public final int value;

    BeaconType(final int value) {
        this.value = value;
    }

    @NonNull
    public static BeaconType fromValue(int value) throws AdException {
        for (BeaconType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new AdException(ErrorCode.ENUM_UNKNOWN_BEACON_TYPE, value);
    }
}
