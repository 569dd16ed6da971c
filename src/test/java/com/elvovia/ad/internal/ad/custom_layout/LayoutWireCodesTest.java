/*
 * Applies the same round-trip and unknown-code checks to the custom-layout enums, reusing
 * assertUnknown from BeaconWireCodesTest. A second test builds a LayoutObject from each payload
 * kind and checks that the type is chosen from the payload's class and that the payload lands in
 * its matching field.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import static com.elvovia.ad.internal.ad.beacon.BeaconWireCodesTest.assertUnknown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.exception.AdException;

import org.junit.Test;

import java.util.Collections;

public class LayoutWireCodesTest {
    @Test
    public void codesMapBothWaysAndUnknownOnesThrow() throws AdException {
        // A round trip only proves that value and fromValue agree with each other; the fixed cases
        // below pin actual numbers.
        for (ClickType t : ClickType.values()) assertEquals(t, ClickType.fromValue(t.value));
        for (ObjectType t : ObjectType.values()) assertEquals(t, ObjectType.fromValue(t.value));
        for (PlaybackCondition t : PlaybackCondition.values()) {
            assertEquals(t, PlaybackCondition.fromValue(t.value));
        }
        for (SoundCondition t : SoundCondition.values()) assertEquals(t, SoundCondition.fromValue(t.value));
        for (TextGravity t : TextGravity.values()) assertEquals(t, TextGravity.fromValue(t.value));
        for (TimeRangeType t : TimeRangeType.values()) assertEquals(t, TimeRangeType.fromValue(t.value));
        // Zero is a valid ClickType (NONE) but is rejected for ObjectType and TextGravity below,
        // so no shared "unset" code exists across these enums.
        assertEquals(ClickType.NONE, ClickType.fromValue(0));

        assertUnknown(ClickType::fromValue, 8, ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_CLICK_TYPE);
        assertUnknown(ObjectType::fromValue, 0, ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE);
        // A negative code must be rejected as well, not only codes above the highest one.
        assertUnknown(PlaybackCondition::fromValue, -1, ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_PLAYBACK_CONDITION);
        assertUnknown(SoundCondition::fromValue, 3, ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_SOUND_CONDITION);
        assertUnknown(TextGravity::fromValue, 0, ErrorCode.ENUM_UNKNOWN_TEXT_GRAVITY);
        assertUnknown(TimeRangeType::fromValue, 6, ErrorCode.ENUM_UNKNOWN_TIME_RANGE_TYPE);
    }

    @Test
    public void layoutObjectsTakeTheTypeOfTheirPayload() {
        // The payload arguments are minimal; only the resulting type and field identity are
        // checked.
        Ad ad = new Ad("http://localhost/a.png", "a", "a.png", false);
        Text text = new Text("hi", "#fff", "#000", null, null, null, null, null);
        FormatConfig html = new FormatConfig(320, 50, null, "banner");

        LayoutObject o = LayoutObject.of(text);
        assertEquals(ObjectType.TEXT, o.type);
        // assertSame shows the payload is held by reference, not copied.
        assertSame(text, o.text);
        o = LayoutObject.of(ad);
        assertEquals(ObjectType.IMAGE, o.type);
        assertSame(ad, o.image);
        // An image object leaves the text field null, so only the field for its own type is
        // filled.
        assertNull(o.text);
        assertEquals(ObjectType.MOVIE, LayoutObject.of(new Movie()).type);
        // HTML objects are built from a FormatConfig, and that same instance is kept in the html
        // field.
        assertSame(html, LayoutObject.of(html).html);
        assertEquals(ObjectType.HTML, LayoutObject.of(html).type);
        assertEquals(ObjectType.ANIMATED_IMAGE,
                LayoutObject.of(new AnimatedImage(true, Collections.singletonList(ad), 2)).type);
        assertEquals(ObjectType.PROGRESS_BAR, LayoutObject.of(new ProgressBar(ad, ad)).type);
        assertEquals(ObjectType.COUNT_CIRCLE, LayoutObject.of(new CountCircle()).type);
    }
}
