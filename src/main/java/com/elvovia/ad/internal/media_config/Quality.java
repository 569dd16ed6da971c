package com.elvovia.ad.internal.media_config;

/**
 * The quality of a media config. Nothing reads its contents here.
 */
public final class Quality {
}
