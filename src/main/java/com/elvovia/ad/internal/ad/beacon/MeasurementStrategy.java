/*
 * Maps integer measurement strategy codes 1 to 3 to their constants, whose value Beacon mixes into
 * its hash; fromValue checks each constant in turn and throws AdException with
 * ENUM_UNKNOWN_MEASUREMENT_STRATEGY and the code for anything else, such as 0 or 4.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum MeasurementStrategy {
    ACCUMULATION(1),
    SUCCESSION(2),
    MOVIE_POSITION(3);

    public final int value;

    MeasurementStrategy(final int value) {
        this.value = value;
    }

    @NonNull
    public static MeasurementStrategy fromValue(int value) throws AdException {
        for (MeasurementStrategy type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new AdException(ErrorCode.ENUM_UNKNOWN_MEASUREMENT_STRATEGY, value);
    }
}
