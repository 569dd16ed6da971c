/*
 * Maps the integer clock codes 1 and 2 to MOVIE and REAL; fromValue returns the constant whose
 * value matches, otherwise throws AdException carrying ENUM_UNKNOWN_EVENT_CLOCK_TYPE and the code.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum EventClock {
    MOVIE(1),
    REAL(2);

    public final int value;

    EventClock(final int value) {
        this.value = value;
    }

    @NonNull
    public static EventClock fromValue(int value) throws AdException {
        for (EventClock type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new AdException(ErrorCode.ENUM_UNKNOWN_EVENT_CLOCK_TYPE, value);
    }
}
