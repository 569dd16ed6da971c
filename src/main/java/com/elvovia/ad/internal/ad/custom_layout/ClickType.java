/*
 * Maps click action codes 0 to 7 onto constants, with 0 as NONE; fromValue returns the match or
 * throws AdException carrying ENUM_UNKNOWN_CUSTOM_LAYOUT_CLICK_TYPE and the unmatched code.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum ClickType {
  NONE(0),
  PAUSE_RESUME(1),
  REDIRECT(2),
  PLAY_IN_FULLSCREEN(3),
  TOGGLE_SOUND(4),
  REPLAY(5),
  CLOSE(6),
  OPEN_URL(7);

  public final int value;

  ClickType(final int value) {
    this.value = value;
  }

  @NonNull
  public static ClickType fromValue(int value) throws AdException {
    for (ClickType type : ClickType.values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new AdException(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_CLICK_TYPE, value);
  }
}
