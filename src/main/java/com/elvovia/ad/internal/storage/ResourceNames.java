/*
 * Builds and classifies the file names of stored ad resources. resourceKey makes a name from a
 * res-5. or res-6. prefix, a hash of the ad's file name and that file name's extension. typeOf
 * maps a name back to a ResourceType constant. A completion marker is a name with .success
 * appended.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.Hashes;
import com.elvovia.ad.internal.ad.Ad;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 広告リソースのファイル名を扱います。
public final class ResourceNames {

    // ResourceTypeを取得します。
    @NonNull
    static int typeOf(@NonNull String name) {
        // Checks run in this order, so a marker such as res-5.x.mp4.success is SUCCESS; typeOf
        // never returns UNKNOWN.
        if (name.equals("sdk.version")) {
            return ResourceType.SDK_VERSION;
        }
        if (name.endsWith(SUCCESS_SUFFIX)) {
            return ResourceType.SUCCESS;
        }
        if (isRes5(name)) {
            return ResourceType.RES5;
        }
        if (isRes6(name)) {
            return ResourceType.RES6;
        }
        return ResourceType.PLAIN;
    }

    // 広告ごとの一意のキーを生成します。
    @NonNull
    public static String resourceKey(@NonNull Ad ad) {
        final String prefix = ad.isRes5 ? RES5_PREFIX : RES6_PREFIX;
        final String hash = Hashes.hash(ad.fileName);
        final String fileName = ad.fileName;
        // The extension is the last dot plus word characters at the end. movie.mp4 on a res5 ad
        // gives res-5.<hash>.mp4, a.tar.gz keeps only .gz, and a name without one gets no
        // extension.
        final Matcher m = EXTENSION_PATTERN.matcher(fileName);
        final String extension = m.find() ? m.group(1) : "";
        return prefix + hash + extension;
    }

    private static final String RES5_PREFIX = "res-5.";
    private static final String RES6_PREFIX = "res-6.";
    private static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.\\w+)$");
    private static final String SUCCESS_SUFFIX = ".success";

    public static boolean isRes5(@NonNull String name) {
        return name.startsWith(RES5_PREFIX) && !name.endsWith(SUCCESS_SUFFIX);
    }

    public static boolean isRes6(@NonNull String name) {
        return name.startsWith(RES6_PREFIX) && !name.endsWith(SUCCESS_SUFFIX);
    }

    /**
     * True only for names that are not sdk.version, are not markers and carry neither resource
     * prefix.
     */
    static boolean isPlain(@NonNull String name) {
        switch (typeOf(name)) {
            case ResourceType.PLAIN:
                return true;
            default:
                return false;
        }
    }

    /**
     * 名前の後に.success をつけたものを返します。
     */
    @NonNull
    public static String withSuccessSuffix(@NonNull String name) {
        return name + SUCCESS_SUFFIX;
    }

    @NonNull
    static String stripSuccessSuffix(@NonNull String name) {
        // Expects a name ending in .success: res-5.ab.mp4.success gives res-5.ab.mp4, while any
        // other name just loses its last eight characters.
        return name.substring(0, name.length() - SUCCESS_SUFFIX.length());
    }

    // リソース名の種別。
    static final class ResourceType {
        public static final int PLAIN = 1;
        public static final int SDK_VERSION = 2;
        public static final int RES5 = 3;
        public static final int RES6 = 4;
        public static final int SUCCESS = 5;
        public static final int UNKNOWN = 6;

        /**
         * Returns a copy so callers can't change the shared array.
         */
        public static int[] values() {
            return ALL_VALUES.clone();
        }

        private static final int[] ALL_VALUES = {
            PLAIN, SDK_VERSION, RES5, RES6, SUCCESS, UNKNOWN
        };

        
        protected ResourceType() {
            // Hide constructor
        }
    }
}
