/*
 * Maps each banner strategy to its switch integer; getBannerStrategy's default 0 matches no
 * constant.
 */
package com.dalnezo.sdk.ad;

/**
 * The values that the backend's ad switches use for this strategy.
 */
public enum BannerStrategy {
    NATIVE_TEMPLATE(1), TEMPLATE_NATIVE(2), ROUND_ROBIN(3);

    private final int value;

    BannerStrategy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
