/*
 * Holds one DisplayImageOptions for full images, built once when the class loads and handed to
 * every caller as the same object.
 */
package com.lorderel.app.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options of Universal Image Loader.
 */
public class UnivImgCfg {

    /**
     * Only the two cache flags are set; every other option keeps the builder's default.
     */
    private static final DisplayImageOptions FULL_IMG_DP = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Full size images kept in the memory and disk caches.
     */
    public static DisplayImageOptions getFullImgDp() {
        return FULL_IMG_DP;
    }
}
