package com.elvovia.ad.internal.ad.custom_layout;

/**
 * The movie object of a custom layout; it shows the ad's own movie, so it holds nothing.
 */
public final class Movie {
}
