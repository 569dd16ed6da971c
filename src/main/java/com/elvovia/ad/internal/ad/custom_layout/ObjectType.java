/*
 * Maps custom layout object codes 1 to 7 onto the constants that LayoutObject uses as its type
 * tag; fromValue throws AdException with ENUM_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE and the code when
 * no constant matches.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum ObjectType {
  TEXT(1),
  IMAGE(2),
  MOVIE(3),
  HTML(4),
  ANIMATED_IMAGE(5),
  PROGRESS_BAR(6),
  COUNT_CIRCLE(7);

  public final int value;

  ObjectType(final int value) {
    this.value = value;
  }

  @NonNull
  public static ObjectType fromValue(int value) throws AdException {
    for (ObjectType type : ObjectType.values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new AdException(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE, value);
  }
}
