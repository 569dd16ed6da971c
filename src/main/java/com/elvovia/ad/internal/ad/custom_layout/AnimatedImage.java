/*
 * Holds an ordered list of image ads with a repeat flag and a count, keeping the caller's list
 * reference rather than a copy.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

import java.util.List;

public final class AnimatedImage {

  public final boolean repeat;
  @NonNull public final List<Ad> images;
  public final int count;

  public AnimatedImage(boolean repeat, @NonNull List<Ad> images, int count) {
    this.repeat = repeat;
    this.images = images;
    this.count = count;
  }
}
