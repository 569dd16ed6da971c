/*
 * Maps sound condition codes 0 to 2 onto ALWAYS, ONLY_WHEN_ENABLED and ONLY_WHEN_DISABLED; any
 * other code makes fromValue throw AdException with ENUM_UNKNOWN_CUSTOM_LAYOUT_SOUND_CONDITION and
 * that code.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum SoundCondition {
  ALWAYS(0),
  ONLY_WHEN_ENABLED(1),
  ONLY_WHEN_DISABLED(2);

  public final int value;

  SoundCondition(final int value) {
    this.value = value;
  }

  @NonNull
  public static SoundCondition fromValue(int value) throws AdException {
    for (SoundCondition type : SoundCondition.values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new AdException(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_SOUND_CONDITION, value);
  }
}
