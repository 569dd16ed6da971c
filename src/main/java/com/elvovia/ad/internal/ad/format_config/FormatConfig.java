/*
 * Stores an ad format's width, height, name and list of ads. A null list passed to the constructor
 * becomes a new empty ArrayList, so after construction ads is always non-null.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;

import java.util.ArrayList;
import java.util.List;

public final class FormatConfig {
    public final int width;
    public final int height;
    @Nullable
    public final List<Ad> ads;
    @NonNull
    public final String name;

    public FormatConfig(int width, int height, @Nullable List<Ad> ads, @NonNull String name) {
        this.width = width;
        this.height = height;
        if (ads != null) {
            this.ads = ads;
        } else {
            this.ads = new ArrayList<>();
        }
        this.name = name;
    }
}
