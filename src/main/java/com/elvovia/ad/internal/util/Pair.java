/*
 * Holds two values in final fields, created only through of; neither value is checked for null.
 */
package com.elvovia.ad.internal.util;

public final class Pair<T1,T2> {
    public final T1 first;
    public final T2 second;

    public static <T1,T2> Pair <T1,T2> of(T1 first, T2 second) {
        return new Pair<>(first, second);
    }

    private Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }
}
