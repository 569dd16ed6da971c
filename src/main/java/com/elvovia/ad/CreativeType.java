package com.elvovia.ad;

/**
 * The kind of an ad's creative. Only movie creatives are cached progressively.
 */
public enum CreativeType {
    IMAGE,
    MOVIE
}
