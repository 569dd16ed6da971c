package jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2;

/**
 * The sizes of the ad views, in dp. The value is what the adSize attribute names and what the ad
 * info API takes as its size.
 */
public enum RAdSize {
    BANNER("320x50", 320, 50),
    LARGE_BANNER("320x100", 320, 100),
    MEDIUM_RECTANGLE("300x250", 300, 250),
    /**
     * Unlike the others, this value is not "WxH". The API gets "fullscreen", while 300x400 is what
     * the view uses.
     */
    FULLSCREEN("fullscreen", 300, 400);

    private final String value;
    private final int w;
    private final int h;

    RAdSize(String value, int w, int h) {
        this.value = value;
        this.w = w;
        this.h = h;
    }

    /**
     * @param value a size value such as "320x50"
     * @return the size of that value
     * @throws IllegalArgumentException when no size has that value
     */
    public static RAdSize fromValue(String value) {
        for (RAdSize size : values()) {
            // An exact, case-sensitive match. A null value matches nothing and ends in
            // IllegalArgumentException.
            if (size.value.equals(value)) {
                return size;
            }
        }
        throw new IllegalArgumentException("Unknown ad size: " + value);
    }

    /**
     * @return the size as the ad info API takes it
     */
    public String toAPI() {
        return value;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
