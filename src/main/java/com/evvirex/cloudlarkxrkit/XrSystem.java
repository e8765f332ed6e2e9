/*
 * Process-wide static slots for the Config and the loading background. Callers set them before
 * building a Render, and a later setConfig replaces the shared Config for every reader.
 */
package com.evvirex.cloudlarkxrkit;

import android.graphics.Bitmap;

/**
 * Holds the kit's config and the loading background, set by the start before rendering.
 */
public class XrSystem {

    /**
     * Stays null until setConfig runs, so getConfig returns null before then.
     */
    private static Config sConfig = null;
    private static Bitmap sBgBitmap = null;

    public static Config getConfig() {
        return sConfig;
    }

    public static void setConfig(Config config) {
        sConfig = config;
    }

    public static Bitmap getBgBitmap() {
        return sBgBitmap;
    }

    public static void setBgBitmap(Bitmap bitmap) {
        sBgBitmap = bitmap;
    }
}
