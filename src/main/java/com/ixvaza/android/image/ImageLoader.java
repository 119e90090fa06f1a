package com.ixvaza.android.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews on background tasks, sharing one static memory cache across all
 * instances. The cache is evicted 20 seconds after the active client count drops to zero, unless a
 * client registers again in the meantime.
 */
public class ImageLoader {
    private static final String TAG = "b";

    private static LruCache<String, BitmapDrawable> memoryCache;
    private static String packageName;

    private Bitmap loadingBitmap;

    /**
     * Used by {@link ImageLoader#decrementActiveClients()} and
     * {@link ImageLoader#incrementActiveClients()} to clear the cache once no
     * client is active any more. Once
     * {@link ImageLoader#decrementActiveClients()} has been called, it will begin a
     * sleeping thread, given by this reference, that once finished will clear
     * the cache (unless {@link ImageLoader#incrementActiveClients()} has been
     * called again in the interim, interrupting this thread).
     */
    private static Thread fetchThread;

    /**
     * Used to keep track of how many clients are actively using
     * {@link ImageLoader#loadImage(Object, ImageView)}. Tracking this allows the
     * cache to be cleared (and {@link Bitmap#recycle()} to be called) when the
     * cache isn't being actively used.
     */
    private static int activeClients;

    private int imageWidth, imageHeight;
    private Resources resources;
    
    /**
     * Creates a new instance of a {@link ImageLoader}.
     * @param context the instance of the caller's {@link Context}.
     * @param imageWidth the desired width of the image.
     * @param imageHeight the desired height of the image.
     */
    public ImageLoader(Context context, int imageWidth, int imageHeight) {
        resources = context.getResources();
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Uses the same lock as the static synchronized methods, so the shared cache is built only
        // once. packageName comes from the first context seen.
        synchronized (ImageLoader.class) {
            if (memoryCache == null) initMemoryCache();
            if (packageName == null) packageName = context.getPackageName();
        }
    }

    /**
     * Cancels any pending image loading work started with any {@link ImageLoader} instance.
     * @param data the unique identifier for the current image.
     * @param imageView the view to set the image on.
     * @return boolean state on whether any pending work associated with the data was canceled.
     */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        // Returns false only when the view's task already loads equal data, so no duplicate task
        // starts. A task for other data is cancelled and a new one may start.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Creates the bitmap based on the data type, sampled down to the specific size identified
     * by the width and height.
     * @param res the resources instance.
     * @param data the unique identifier for the current image.
     * @param inSampleSize the sampling of the loaded image.
     * @param width the width of the image.
     * @param height the height of the image.
     * @return a sampled down version of the requested image.
     */
    private static Bitmap decodeBitmap(Resources res, Object data, int inSampleSize, int width, int height) {
        // Integer data is read as a resource id, anything else as a file path via toString().
        // inScaled is off, so resources are not density-scaled; size is reduced only by
        // inSampleSize and scaleBitmap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inScaled = false;

        Bitmap decodedSampledBitmap;
        if (data instanceof Integer) {
            decodedSampledBitmap = BitmapFactory.decodeResource(res, (int) data, options);
        } else {
            decodedSampledBitmap = BitmapFactory.decodeFile(data.toString(), options);
        }

        // A failed decode yields null, which is returned unscaled.
        if (decodedSampledBitmap != null) {
            return scaleBitmap(res, data, decodedSampledBitmap, width, height);
        }

        return decodedSampledBitmap;
    }

    /**
     * Scales the image down towards the requested size, keeping its aspect ratio.
     * @param res the resources instance.
     * @param data the unique identifier for the current image.
     * @param decodedSampledBitmap the current bitmap being operated on.
     * @param width the requested image width.
     * @param height the requested image height.
     * @return A scaled bitmap with all the requested changes.
     */
    private static Bitmap scaleBitmap(Resources res, Object data, Bitmap decodedSampledBitmap, int width, int height) {
        int srcWidth = decodedSampledBitmap.getWidth();
        int srcHeight = decodedSampledBitmap.getHeight();
        // Scales only when both sides exceed the request, keeping the aspect ratio by fixing one
        // side. Example: an 800x600 source with a 200x100 request fixes the width, so height
        // becomes round(200/800*600)=150, giving 200x150. For a square request, the shorter source
        // side is set to the requested size.
        if (srcWidth > width && srcHeight > height) {
            if (width < height) {
                srcWidth = Math.round((float) height / (float) srcHeight * srcWidth);
                srcHeight = height;
            } else if(width > height) {
                srcHeight = Math.round((float) width / (float) srcWidth * srcHeight);
                srcWidth = width;
            } else {
                if (srcWidth < srcHeight) {
                    srcHeight = Math.round((float) width / (float) srcWidth * srcHeight);
                    srcWidth = width;
                } else {
                    srcWidth = Math.round((float) height / (float) srcHeight * srcWidth);
                    srcHeight = height;
                }
            }
            decodedSampledBitmap = Bitmap.createScaledBitmap(decodedSampledBitmap, srcWidth, srcHeight, false);
        }

        return decodedSampledBitmap;
    }

    /**
     * Builds an approximately unique cache key for each bitmap;
     * @param data the unique identifier for the current image.
     * @param width the requested image width.
     * @param height the requested image height.
     * @return a unique cache key for the requested image.
     */
    private static String buildCacheKey(Object data, int width, int height) {
        // Example: width 100, height 80, data ".../pkg/files/a.jpg" with packageName "pkg" gives
        // "target_100x80_/files/a.jpg". Everything up to the end of the first packageName match is
        // dropped.
        final StringBuilder cacheKey = new StringBuilder("target_").append(width).append("x").append(height).append("_");
        String dataKey = String.valueOf(data);
        final int dataKeyIndex = dataKey.indexOf(packageName);
        cacheKey.append(dataKeyIndex != -1 ? dataKey.substring(dataKeyIndex + packageName.length()) : dataKey);
        return cacheKey.toString();
    }

    /**
     * Initiates the memory cache for all {@link ImageLoader} instances in the current application.
     */
    private static synchronized void initMemoryCache() {
        // Set up memory cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache, capped at 12 MB.
        final int memoryCacheCap = Math.min(maxMemory / 8, 12 * 1024);
        // The budget is in kilobytes. Example: a 64 MB maxMemory gives 65536 KB / 8 = 8192 KB,
        // below the 12288 KB cap; at 256 MB the cap applies.
        memoryCache = new LruCache<String, BitmapDrawable>(memoryCacheCap) {

            /**
             * Notify the removed entry that is no longer being cached
             */
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Balances the updateCacheRef(true) made before put, so a removed
                // RecyclingBitmapDrawable may recycle its bitmap once it is also not displayed.
                if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    // The removed entry is a recycling drawable, so notify it
                    // that it has been removed from the memory cache
                    ((RecyclingBitmapDrawable) oldValue).updateCacheRef(false);
                }
            }

            /**
             * Measure item size in kilobytes rather than units which is more
             * practical for a bitmap cache.
             */
            @Override
            @SuppressLint("NewApi")
            protected int sizeOf(String key, BitmapDrawable value) {
                // Uses integer division. A 100x100 ARGB_8888 bitmap is 40000 bytes, counted as 39;
                // a bitmap under 1024 bytes counts as 0.
                final int bitmapSize;

                final Bitmap bmp = value.getBitmap();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bitmapSize = bmp.getByteCount() / 1024;
                } else {
                    bitmapSize = (bmp.getRowBytes() * bmp.getHeight()) / 1024;
                }

                return bitmapSize;
            }

        };
    }

    /**
     * If {@link ImageLoader#incrementActiveClients()} is called, and this method
     * is called later, then this can safely be used to later clear the cache.
     * This method initiates a sleeping thread that once finished will clear the
     * cache unless {@link ImageLoader#incrementActiveClients()} has been called
     * again before the thread has finished.
     */
    public static synchronized void decrementActiveClients() {
        // The count never drops below zero. Each call that leaves it at zero starts a fresh
        // sleeping thread and stores it in fetchThread.
        if (activeClients > 0) {
            activeClients--;
        }
        if (activeClients <= 0 && memoryCache != null) {
            fetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean interrupted = false;
                    try {
                        Thread.sleep(20 * 1000);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                    // Clear the cache only if no client became active while sleeping.
                    if (!interrupted) {
                        // Rechecked under the class lock, the same lock incrementActiveClients
                        // takes, so a client that registers after the sleep keeps the cache.
                        synchronized (ImageLoader.class) {
                            if (activeClients <= 0)
                                memoryCache.evictAll();
                        }
                    }
                }
            });
            fetchThread.start();
        }
    }

    /**
     * Attempts to retrieve a Bitmap from the current memory cache, building it if needed.
     * @param res the resources instance.
     * @param data the unique identifier for the current image.
     * @param width the requested image width.
     * @param height the requested image height.
     * @param cacheKey the unique cache key for the current image.
     * @return a BitmapDrawable containing the requested bitmap.
     */
    private static BitmapDrawable loadBitmapFromCacheOrDecode(Resources res, Object data,
                                                              int width, int height, String cacheKey) {
        // Check the memory cache for previously saved Bitmaps.
        BitmapDrawable value;
        // The cache is read under its own lock, but decoding runs unlocked, so two tasks can
        // decode the same key.
        synchronized (memoryCache) {
            value = memoryCache.get(cacheKey);
        }

        if (value == null) {
            // If we found no Bitmap in the memory cache, we need to decode the file.
            final Point size = new Point(width, height);
            final int inSampleSize = calculateInSampleSize(res, data, cacheKey, size);
            final Bitmap bitmap = decodeBitmap(res, data, inSampleSize, size.x, size.y);
            if (bitmap != null) {
                // RecyclingBitmapDrawable is used only below HONEYCOMB. Newer versions get a plain
                // BitmapDrawable, which the reference counting ignores.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    value = new BitmapDrawable(res, bitmap);
                } else {
                    value = new RecyclingBitmapDrawable(res, bitmap);
                }

                // Save the previously decoded Bitmap to the memory cache so
                // that the resource isn't decoded every time.
                synchronized (memoryCache) {
                    // The re-check keeps the first stored drawable; a later duplicate is returned
                    // to its caller but not cached. The cache reference is added before put so the
                    // removal callback can balance it.
                    if (memoryCache.get(cacheKey) == null) {
                        if (RecyclingBitmapDrawable.class.isInstance(value)) {
                            ((RecyclingBitmapDrawable) value).updateCacheRef(true);
                        }
                        memoryCache.put(cacheKey, value);
                    }
                }
            }
        }

        return value;
    }

    /*
     * Used to keep track of the {@link BitmapWorkerTask} associated with a
     * target {@link android.widget.ImageView} view.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder drawable held by the view does not keep the task reachable.
         */
        private final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    /**
     * Retrieves the worker task attached to a given ImageView, if any.
     * @param imageView the ImageView whose task is being requested.
     * @return the task loading the image of the view, or null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Calculates the correct sample value based on the requested image size.
     * @param res the resources instance.
     * @param data the unique identifier for the current image.
     * @param cacheKey unique cache key for a given image.
     * @param finalSize the requested size of the image.
     * @return the sample size of the current image.
     */
    private static int calculateInSampleSize(Resources res, Object data, String cacheKey, Point finalSize) {
        Point srcDimensions;
        if (data instanceof Integer) {
            final int dataInt = (int) data;
            srcDimensions = BitmapLoader.getCachedResourceDimensions(res, dataInt);
        } else {
            final String id = String.valueOf(data);
            srcDimensions = BitmapLoader.getCachedImageDimensions(id);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // -1 marks dimensions that BitmapLoader has not cached.
        options.outWidth = srcDimensions == null ? -1 : srcDimensions.x;
        options.outHeight = srcDimensions == null ? -1 : srcDimensions.y;
        return BitmapLoader.calculateRoundedSampleSize(options, finalSize.x, finalSize.y);
    }

    /**
     * Increases the counter for the active ImageViews. If this counter is set to 0 or below it's safe for cache clearing.
     */
    public static synchronized void incrementActiveClients() {
        activeClients++;
        // Interrupting the pending thread makes it skip eviction.
        if (activeClients > 0 && fetchThread != null && fetchThread.isAlive()) {
            // Interrupt the thread that may have been started by
            // #decrementActiveClients()
            // since it's now safe to use again
            fetchThread.interrupt();
        }
    }

    /**
     * Drops every cached drawable at once, for a caller that leaves the screen or runs low on
     * memory.
     */
    public static synchronized void clearCache() {
        if (memoryCache != null) memoryCache.evictAll();
    }

    /**
     * Halves the memory cache, dropping the least recently used drawables first.
     */
    public static synchronized void trimCache() {
        if (memoryCache != null) memoryCache.trimToSize(memoryCache.size() / 2);
    }

    /**
     * Kicks off the correct image loading task based on the target size the image needs to be set into.
     * @param data the unique identifier for the current image.
     * @param imageView the view to set the image on.
     */
    public void loadImage(Object data, ImageView imageView) {
        // Positive layout param sizes replace the constructor size; MATCH_PARENT (-1),
        // WRAP_CONTENT (-2) or 0 keep the constructor value for that side. The resulting values
        // go into the cache key and the task.
        int width = imageWidth, height = imageHeight;
        final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (layoutParams != null) {
            if (layoutParams.width > 0) width = layoutParams.width;
            if (layoutParams.height > 0) height = layoutParams.height;
        }
        final String cacheKey = buildCacheKey(data, width, height);
        final BitmapDrawable value;
        synchronized (memoryCache) {
            value = memoryCache.get(cacheKey);
        }
        if (value != null) {
            imageView.setImageDrawable(value);
        } else if ((cancelPotentialWork(data, imageView))) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // No cache found, so kick off a background task
            // to load the requested data.
            task.execute(data, width, height, cacheKey);
        }
    }

    /**
     * Handles off the main thread operations of decoding the bitmaps for each ImageView.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {

        private final WeakReference<ImageView> imageViewReference;
        private Object data;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Object... params) {
            data = params[0];
            final int width = (int) params[1];
            final int height = (int) params[2];
            final String cacheKey = (String) params[3];
            return loadBitmapFromCacheOrDecode(resources, data, width, height, cacheKey);
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // A cancelled task drops its result.
            if (isCancelled()) {
                value = null;
            }

            if (imageViewReference != null && value != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may have been reused for other data; only the task still attached to
                // the view may set its image.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageDrawable(value);
                }
            }
        }
    }
}
