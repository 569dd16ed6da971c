package jp.co.valvilio.reward.rewardsdk.util;

/**
 * String helpers for the values sent in the ad URLs.
 */
public class StringUtils {

    /**
     * @param value a string, possibly null
     * @return true for null or ""
     */
    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The app code as the ad server takes it: a Base64 app code may carry the line breaks that
     * Base64 wrapping adds, so every whitespace character is dropped.
     *
     * @param appCode the app code, not null
     * @return the app code without whitespace
     */
    public static String formatAppCode(final String appCode) {
        // For example, "ab\ncd " becomes "abcd". \s covers space, tab, CR, LF, form feed and
        // vertical tab, but not the full-width space.
        return appCode.replaceAll("\\s", "");
    }

    /**
     * A search word with each run of spaces (full-width ones too) made one space and its ends
     * trimmed.
     *
     * @param searchWord the search word, not null
     * @return the formatted search word
     */
    public static String formatSearchWord(final String searchWord) {
        // \s alone misses U+3000, hence the extra entry. For example, " a" then two full-width
        // spaces then "b " gives "a b".
        return searchWord.replaceAll("[\\s\\u3000]+", " ").trim();
    }
}
