// Stand-in for Google Mobile Ads: AdSize is a width and height in dp; nothing is ever loaded
// into it (not the real library; written for this project from its callers).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
