/*
 * Maps text alignment codes 1 to 3 onto CENTER, START and END; fromValue throws AdException with
 * ENUM_UNKNOWN_TEXT_GRAVITY and the code for anything else.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum TextGravity {
  CENTER(1),
  START(2),
  END(3);

  public final int value;

  TextGravity(final int value) {
    this.value = value;
  }

  @NonNull
  public static TextGravity fromValue(int value) throws AdException {
    for (TextGravity type : TextGravity.values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new AdException(ErrorCode.ENUM_UNKNOWN_TEXT_GRAVITY, value);
  }
}
