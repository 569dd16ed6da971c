/*
 * Holds a text element's string, colors and display options, filling defaults for optional values:
 * gravity CENTER, enabled true and shadow false, while width and height stay null when absent.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Text {

  @NonNull public final String text;
  @NonNull public final String textColor;
  @NonNull public final String backgroundColor;
  @NonNull public final TextGravity gravity;
  public final boolean enabled;
  public final boolean shadow;
  @Nullable public final Integer width;

  @Nullable public final Integer height;

  private static final @NonNull TextGravity DEFAULT_GRAVITY = TextGravity.CENTER;

  public Text(
      @NonNull String text,
      @NonNull String textColor,
      @NonNull String backgroundColor,
      @Nullable TextGravity gravity,
      @Nullable Boolean enabled,
      @Nullable Boolean shadow,
      @Nullable Integer width,
      @Nullable Integer height) {
    this.text = text;
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
    if (gravity != null) {
      this.gravity = gravity;
    } else {
      this.gravity = DEFAULT_GRAVITY;
    }
    // The null check runs before the Boolean is unboxed for the ternary, so a null argument yields
    // the default instead of a NullPointerException.
    this.enabled = (enabled != null) ? enabled : true;
    this.shadow = (shadow != null) ? shadow : false;
    this.width = width;
    this.height = height;
  }
}
