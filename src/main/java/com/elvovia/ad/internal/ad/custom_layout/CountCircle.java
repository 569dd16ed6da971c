package com.elvovia.ad.internal.ad.custom_layout;

/**
 * The count circle object of a custom layout; it counts down the ad's own movie, so it holds
 * nothing.
 */
public final class CountCircle {
}
