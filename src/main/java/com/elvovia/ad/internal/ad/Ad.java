package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * One resource file of an ad. A local resource is stored under the res-5 names, a remote one
 * under the res-6 names, so isRes5 follows local.
 */
public final class Ad {
    // where the file is downloaded from
    @NonNull
    public final String url;
    // the key the loaded file is handed on with
    @NonNull
    public final String key;
    // the file's own name; its hash and extension make the cache key
    @NonNull
    public final String fileName;
    public final boolean local;
    public final boolean isRes5;

    public Ad(@NonNull String url, @NonNull String key, @NonNull String fileName, boolean local) {
        this.url = url;
        this.key = key;
        this.fileName = fileName;
        this.local = local;
        // isRes5 is always equal to local, which is why equals and hashCode leave it out.
        this.isRes5 = local;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Ad)) {
            return false;
        }
        Ad o = (Ad) other;
        // All four set fields take part; two Ads with equal fields are equal wherever they came
        // from.
        return url.equals(o.url) && key.equals(o.key) && fileName.equals(o.fileName)
                && local == o.local;
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier mix over the same fields equals compares, so equal Ads hash
        // alike.
        int result = url.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + fileName.hashCode();
        result = 31 * result + (local ? 1 : 0);
        return result;
    }
}
