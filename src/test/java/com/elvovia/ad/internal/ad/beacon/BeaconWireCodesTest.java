/*
 * Checks that every wire enum used by beacons and ad checks maps each constant to its code and
 * back, and that a code no constant owns is rejected. The rejection check, assertUnknown, is
 * public and static so other wire-code tests can share it. It passes only when decoding throws
 * AdException carrying both the expected ErrorCode and the rejected code.
 */
package com.elvovia.ad.internal.ad.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad_check.AdCheckResponseType;
import com.elvovia.ad.internal.exception.AdException;

import org.junit.Test;

public class BeaconWireCodesTest {
    /**
     * Lets a method reference such as BeaconType::fromValue, which throws the checked AdException,
     * be passed where the standard function types could not take it.
     */
    public interface Decoder {
        Object decode(int code) throws AdException;
    }

    public static void assertUnknown(Decoder decoder, int code, ErrorCode errorCode) {
        try {
            decoder.decode(code);
            // Reached only when decode returns, even with null, so any code that decodes fails the
            // test.
            fail("no AdException for " + code);
        } catch (AdException e) {
            assertEquals(errorCode, e.errorCode);
            assertEquals(code, e.value);
        }
    }

    @Test
    public void codesMapBothWaysAndUnknownOnesThrow() throws AdException {
        for (BeaconType t : BeaconType.values()) assertEquals(t, BeaconType.fromValue(t.value));
        for (EventClock t : EventClock.values()) assertEquals(t, EventClock.fromValue(t.value));
        for (MeasurementStrategy t : MeasurementStrategy.values()) {
            assertEquals(t, MeasurementStrategy.fromValue(t.value));
        }
        for (AdCheckResponseType t : AdCheckResponseType.values()) {
            assertEquals(t, AdCheckResponseType.fromCode(t.code));
        }
        // Spot checks pin a code to a constant, so renumbering an enum fails here even though the
        // round trips above would still pass.
        assertEquals(BeaconType.LOAD, BeaconType.fromValue(7));
        assertEquals(AdCheckResponseType.SHOW_CACHED_AD, AdCheckResponseType.fromCode(2));

        assertUnknown(BeaconType::fromValue, 6, ErrorCode.ENUM_UNKNOWN_BEACON_TYPE);
        assertUnknown(BeaconType::fromValue, 13, ErrorCode.ENUM_UNKNOWN_BEACON_TYPE);
        assertUnknown(EventClock::fromValue, 3, ErrorCode.ENUM_UNKNOWN_EVENT_CLOCK_TYPE);
        assertUnknown(MeasurementStrategy::fromValue, 0, ErrorCode.ENUM_UNKNOWN_MEASUREMENT_STRATEGY);
        assertUnknown(AdCheckResponseType::fromCode, 4, ErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE);
    }
}
