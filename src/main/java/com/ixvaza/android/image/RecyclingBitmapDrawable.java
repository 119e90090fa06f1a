package com.ixvaza.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that keeps track of whether it is being displayed or cached.
 * <p>
 * When the drawable is no longer being displayed or cached,
 * {@link android.graphics.Bitmap#recycle()} will be called on this drawable's bitmap.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private static final String TAG = RecyclingBitmapDrawable.class.getSimpleName();

    /**
     * Counts may go negative on unbalanced calls; recycleIfUnused treats anything at or below zero
     * as unused.
     */
    private int cacheRefCount = 0;
    private int displayRefCount = 0;

    private boolean isCached;

    /**
     * Creates the bitmap with it's initial Resource and sets the cache status to false.
     * @param res the resources instance.
     * @param bitmap the {@link Bitmap} to recycle.
     */
    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Verifies if the image can be recycled.
     * @return a boolean state if a bitmap is recyclable.
     */
    private synchronized boolean hasValidBitmap() {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Notify the drawable that the displayed state has changed.
     * Internally keeps a count of how many displays or caches are currently using the bitmap.
     * Once the bitmap is no longer being displayed or cached {@link Bitmap#recycle()} will be called on this drawable's
     * bitmap.
     *
     * @param isDisplayed - boolean state if the image is visible or not.
     */
    public void updateDisplayRef(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayRefCount++;
                // isCached is only ever set here, so a drawable that was never displayed is never
                // recycled, even after it leaves the cache.
                isCached = true;
            } else {
                displayRefCount--;
            }
        }
        // Check to see the display and cache are not using this bitmap
        recycleIfUnused();
    }

    /**
     * Notify the drawable that the cache state has changed. Keep a count of
     * how many displays or caches are currently using the bitmap.
     * Once the bitmap is no longer being displayed or cached, {@link Bitmap#recycle()} will be called on this drawable's
     * bitmap.
     *
     * @param isCached - boolean state if the image is in memory cache or not.
     */
    public void updateCacheRef(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                cacheRefCount++;
            } else {
                cacheRefCount--;
            }
        }
        // Check to see the display and cache are not using this bitmap
        recycleIfUnused();
    }

    /**
     * Recycle the bitmap to free up memory if the image is no longer shown and/or in cache.
     */
    private synchronized void recycleIfUnused() {
        // A recycled bitmap cannot be drawn again. hasValidBitmap keeps this from recycling twice
        // or acting on a null bitmap.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && isCached && hasValidBitmap()) {
            getBitmap().recycle();
        }
    }
}
