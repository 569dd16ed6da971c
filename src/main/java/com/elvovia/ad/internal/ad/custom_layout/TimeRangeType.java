/*
 * Maps time range codes 1 to 5 onto constants; fromValue loops over values(), returning the first
 * constant whose value equals the code and throwing AdException with ENUM_UNKNOWN_TIME_RANGE_TYPE
 * and the code, for example 0 or 6, when none does.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum TimeRangeType {
  ALL_TIME(1),
  AFTER_VIEW_THROUGH(2),
  BEFORE_VIEW_THROUGH(3),
  START_END(4),
  START_MS_TO_BEFORE_VIEW_THROUGH(5);

  public final int value;

  TimeRangeType(final int value) {
    this.value = value;
  }

  @NonNull
  public static TimeRangeType fromValue(int value) throws AdException {
    for (TimeRangeType type : TimeRangeType.values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new AdException(ErrorCode.ENUM_UNKNOWN_TIME_RANGE_TYPE, value);
  }
}
