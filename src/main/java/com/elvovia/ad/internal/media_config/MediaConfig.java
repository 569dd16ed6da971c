/*
 * Holds one media configuration: an id, its item list, an enabled flag, optional indexes and
 * quality, display flags and a priority. Every field except enabled is final and set once by the
 * constructor, which stores the list references it is given as they are.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class MediaConfig {
    @NonNull
    public final String id;

    @NonNull
    public final List<Item> items;

    /**
     * The only field that can change after construction.
     */
    @NonNull
    public boolean enabled;

    @Nullable
    public final List<Integer> indexes;

    @Nullable
    public final Quality quality;

    public final boolean isShowed;

    public final int priority;

    public final boolean isDraw;

    public MediaConfig(
            @NonNull final String id,
            @NonNull final List<Item> items,
            final boolean enabled,
            @Nullable final List<Integer> indexes,
            @Nullable final Quality quality,
            final boolean isShowed,
            final int priority,
            final boolean isDraw
            ) {
        this.id = id;
        this.items = items;
        this.enabled = enabled;
        this.indexes = indexes;
        this.quality = quality;
        this.isShowed = isShowed;
        this.priority = priority;
        this.isDraw = isDraw;
    }
}
