package com.elvovia.ad.internal.media_config;

/**
 * One item of a media config. Nothing reads its contents here.
 */
public final class Item {
}
