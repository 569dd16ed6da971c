/*
 * Pairs a background and a foreground image ad, both marked non-null and stored as given.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

public final class ProgressBar {

  @NonNull public final Ad background;
  @NonNull public final Ad foreground;

  public ProgressBar(@NonNull Ad background, @NonNull Ad foreground) {
    this.background = background;
    this.foreground = foreground;
  }
}
