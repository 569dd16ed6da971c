/*
 * Maps playback condition codes 0 to 2 onto ALWAYS, ONLY_WHEN_PLAYING and ONLY_WHEN_PAUSED;
 * fromValue scans the constants and throws AdException with
 * ENUM_UNKNOWN_CUSTOM_LAYOUT_PLAYBACK_CONDITION and the code otherwise.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum PlaybackCondition {
  ALWAYS(0),
  ONLY_WHEN_PLAYING(1),
  ONLY_WHEN_PAUSED(2);

  public final int value;

  PlaybackCondition(final int value) {
    this.value = value;
  }

  @NonNull
  public static PlaybackCondition fromValue(int value) throws AdException {
    for (PlaybackCondition type : PlaybackCondition.values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new AdException(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_PLAYBACK_CONDITION, value);
  }
}
