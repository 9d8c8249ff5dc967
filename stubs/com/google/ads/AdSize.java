// Stand-in for the AdMob ad SDK (com.google.ads): banner sizes only.
package com.google.ads;

/**
 * Banner height in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize IAB_BANNER = new AdSize(60);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
