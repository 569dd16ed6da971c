package com.elvovia.ad.internal.movie.partialcache;

/**
 * Told when a decoder has run out of input before its render target.
 */
public interface DataRequestListener {
    /**
     * Nothing is passed; the listener decides what to fetch.
     */
    void onDataRequired();
}
