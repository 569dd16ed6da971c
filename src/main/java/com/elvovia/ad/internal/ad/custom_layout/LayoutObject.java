/*
 * Represents one element of a custom layout as a tagged union: type names which of seven nullable
 * payload fields is filled. Objects are built only through the of overloads, which pick the
 * ObjectType from the argument's declared type and leave the other six payload fields null, so
 * readers should switch on type and then read the matching field.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

public final class LayoutObject {

  @NonNull public final ObjectType type;
  @Nullable public final Text text;
  @Nullable public final Ad image;
  @Nullable public final Movie movie;
  @Nullable public final FormatConfig html;
  @Nullable public final AnimatedImage animatedImage;
  @Nullable public final ProgressBar progressBar;
  @Nullable public final CountCircle countCircle;

  /**
   * Private so that the pairing of type and payload can only come from the factories below.
   */
  private LayoutObject(
      @NonNull ObjectType type,
      @Nullable Text text,
      @Nullable Ad image,
      @Nullable Movie movie,
      @Nullable FormatConfig html,
      @Nullable AnimatedImage animatedImage,
      @Nullable ProgressBar progressBar,
      @Nullable CountCircle countCircle) {
    this.type = type;
    this.text = text;
    this.image = image;
    this.movie = movie;
    this.html = html;
    this.animatedImage = animatedImage;
    this.progressBar = progressBar;
    this.countCircle = countCircle;
  }

  public static LayoutObject of(@NonNull AnimatedImage animatedImage) {
    return new LayoutObject(
        ObjectType.ANIMATED_IMAGE, null, null, null, null, animatedImage, null, null);
  }

  public static LayoutObject of(@NonNull CountCircle countCircle) {
    return new LayoutObject(
        ObjectType.COUNT_CIRCLE, null, null, null, null, null, null, countCircle);
  }

  public static LayoutObject of(@NonNull Movie movie) {
    return new LayoutObject(ObjectType.MOVIE, null, null, movie, null, null, null, null);
  }

  public static LayoutObject of(@NonNull ProgressBar progressBar) {
    return new LayoutObject(
        ObjectType.PROGRESS_BAR, null, null, null, null, null, progressBar, null);
  }

  public static LayoutObject of(@NonNull Text text) {
    return new LayoutObject(ObjectType.TEXT, text, null, null, null, null, null, null);
  }

  /**
   * HTML content is carried as a FormatConfig and stored in the html field, not in text.
   */
  public static LayoutObject of(@NonNull FormatConfig html) {
    return new LayoutObject(ObjectType.HTML, null, null, null, html, null, null, null);
  }

  /**
   * A plain Ad argument selects this overload and becomes IMAGE; ads wrapped in an AnimatedImage
   * or ProgressBar go through their own overloads instead.
   */
  public static LayoutObject of(@NonNull Ad image) {
    return new LayoutObject(ObjectType.IMAGE, null, image, null, null, null, null, null);
  }
}
