package com.ixvaza.android.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Decodes bitmaps sampled to a requested size, keeps the measured dimensions of images and
 * resources, and makes the chat thumbnails of image and video messages. Thumbnail info has the
 * form <code>fileType,width,height,thumbnailPath</code>, the width and height being the size the
 * chat row shows it at.
 */
public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    /**
     * Longest side, in pixels, of an image file compressed for upload.
     */
    private static final int MAX_UPLOAD_SIZE = 1280;

    /**
     * Entries leave these maps only through removeFromCache; each map is guarded by synchronizing
     * on itself.
     */
    private static final Map<String, Point> imageDimensions = new HashMap<>();
    private static final Map<Integer, Point> resourceDimensions = new HashMap<>();

    /**
     * Mutable bitmaps no longer shown, offered to later decodes as inBitmap.
     */
    private static final Set<SoftReference<Bitmap>> reusableBitmaps = new HashSet<>();

    /**
     * Measures a drawable resource without decoding its pixels, and caches the result.
     * @return the width and height, or <code>null</code> if the resource is not a bitmap.
     */
    public static Point getResourceDimensions(Resources res, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Without density scaling, the bounds are the stored pixel size of the resource, not the
        // size it would be drawn at on this screen.
        options.inScaled = false;
        BitmapFactory.decodeResource(res, resId, options);
        // A failed decode leaves the bounds at -1, so sizes that can't be read are never cached.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        final Point size = new Point(options.outWidth, options.outHeight);
        synchronized (resourceDimensions) {
            resourceDimensions.put(resId, size);
        }
        return size;
    }

    /**
     * Measures an image file without decoding its pixels, and caches the result.
     * @return the width and height, or <code>null</code> if the file is no readable image.
     */
    public static Point getFileDimensions(String path) {
        if (path == null) return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        final Point size = new Point(options.outWidth, options.outHeight);
        synchronized (imageDimensions) {
            imageDimensions.put(path, size);
        }
        return size;
    }

    /**
     * @return the dimensions measured before by {@link #getResourceDimensions}, or <code>null</code>.
     */
    public static Point getCachedResourceDimensions(Resources res, int resId) {
        synchronized (resourceDimensions) {
            return resourceDimensions.get(resId);
        }
    }

    /**
     * @return the dimensions measured before by {@link #getFileDimensions}, or <code>null</code>.
     */
    public static Point getCachedImageDimensions(String path) {
        synchronized (imageDimensions) {
            return imageDimensions.get(path);
        }
    }

    /**
     * Drops the cached dimensions of a message's thumbnail, given the message's thumbnail info.
     */
    public static void removeFromCache(String thumbnailInfo) {
        final String path = getThumbnailPath(thumbnailInfo);
        if (path != null) {
            synchronized (imageDimensions) {
                imageDimensions.remove(path);
            }
        }
    }

    /**
     * Deletes the thumbnail file named by a message's thumbnail info and forgets its dimensions.
     */
    public static void deleteThumbnail(String thumbnailInfo) {
        final String path = getThumbnailPath(thumbnailInfo);
        if (path != null) {
            removeFromCache(thumbnailInfo);
            final File file = new File(path);
            // A missing file is not treated as a failed delete.
            if (file.isFile() && !file.delete()) {
                if (DalApplication.DEBUG) {
                    String message = "Could not delete thumbnail " + path;
                }
            }
        }
    }

    private static String getThumbnailPath(String thumbnailInfo) {
        if (thumbnailInfo == null) return null;
        // The limit of 4 keeps commas inside the path: "image,240,180,/a,b.jpg" gives the path
        // "/a,b.jpg".
        final String[] tokens = thumbnailInfo.split(",", 4);
        return tokens.length == 4 ? tokens[3] : null;
    }

    /**
     * Scales a size down to fit within the bounds, keeping its aspect ratio. A size that fits
     * already is returned unchanged.
     */
    public static Point fitWithin(Point size, int maxWidth, int maxHeight) {
        if (size.x <= maxWidth && size.y <= maxHeight) {
            // A new Point, so changing the result never changes the caller's size.
            return new Point(size.x, size.y);
        }
        // The tighter ratio wins: 4000x3000 into 1280x1280 takes min(0.32, 0.427) = 0.32, giving
        // 1280x960.
        final float scale = Math.min((float) maxWidth / size.x, (float) maxHeight / size.y);
        // At least 1 pixel per side: 10000x2 fitted into 1280x1280 scales the height to
        // round(0.256) = 0, kept as 1.
        return new Point(Math.max(1, Math.round(size.x * scale)), Math.max(1, Math.round(size.y * scale)));
    }

    /**
     * The largest power of two sample size that keeps both sides at or above the requested size.
     * Unknown source dimensions (-1) or a requested size that is not positive give 1.
     */
    public static int calculateRoundedSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // A source already inside the request is decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Halving stops before either side drops below the request. Example: 4000x3000 asked
            // for 1280x1280 has halves 2000x1500; these pass at 1, so the size becomes 2, and
            // 1000x750 fails at 2, leaving 2 and a 2000x1500 decode.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes an image file sampled down towards the requested size.
     * @param reuse whether a bitmap from the reusable set may receive the pixels.
     * @return the bitmap, or <code>null</code> if the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, boolean reuse) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateRoundedSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode again reads only the bounds and returns no bitmap.
        options.inJustDecodeBounds = false;
        // Comes after the sample size is set, since canUseForInBitmap sizes the target from
        // inSampleSize and the measured bounds.
        if (reuse) addInBitmapOptions(options);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes a drawable resource sampled down towards the requested size.
     * @param reuse whether a bitmap from the reusable set may receive the pixels.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, boolean reuse) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateRoundedSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        if (reuse) addInBitmapOptions(options);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Offers a bitmap that is no longer shown to later decodes. Immutable or recycled bitmaps
     * can't take new pixels and are skipped.
     */
    public static void addToReusableSet(Bitmap bitmap) {
        if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
            synchronized (reusableBitmaps) {
                // A soft reference lets the garbage collector reclaim pooled bitmaps under memory
                // pressure.
                reusableBitmaps.add(new SoftReference<>(bitmap));
            }
        }
    }

    private static void addInBitmapOptions(BitmapFactory.Options options) {
        // The result is mutable whether or not a pooled bitmap is found, so it can be offered back
        // through addToReusableSet.
        options.inMutable = true;
        synchronized (reusableBitmaps) {
            final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                final Bitmap item = iterator.next().get();
                // Bitmaps reclaimed by the garbage collector or recycled since being added are
                // dropped while scanning.
                if (item == null || !item.isMutable() || item.isRecycled()) {
                    iterator.remove();
                } else if (canUseForInBitmap(item, options)) {
                    options.inBitmap = item;
                    // Taken out of the set so the same bitmap is not handed to a second decode.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        final int sampleSize = Math.max(1, targetOptions.inSampleSize);
        final int width = targetOptions.outWidth / sampleSize;
        final int height = targetOptions.outHeight / sampleSize;
        // Counts 4 bytes per pixel; a 2000x1500 target needs 12,000,000 bytes.
        final int byteCount = width * height * 4;
        return byteCount <= candidate.getAllocationByteCount();
    }

    /**
     * Makes the thumbnail of an image or video message in the app's private thumbnail folder.
     * @return the thumbnail info <code>fileType,width,height,thumbnailPath</code>, or
     * <code>null</code> if no thumbnail could be made.
     */
    public static String createThumbnail(Context context, String filePath, long messageId, String fileType) {
        if (filePath == null) return null;
        final Resources res = context.getResources();
        final int maxWidth = res.getDimensionPixelSize(R.dimen.chat_placeholder_max_width);
        final int maxHeight = res.getDimensionPixelSize(R.dimen.chat_placeholder_max_height);

        Bitmap thumbnail = null;
        if ("video".equals(fileType)) {
            // Null when the video can't be read, which leaves no thumbnail.
            final Bitmap frame = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame != null) {
                final Point size = fitWithin(new Point(frame.getWidth(), frame.getHeight()), maxWidth, maxHeight);
                thumbnail = Bitmap.createScaledBitmap(frame, size.x, size.y, true);
            }
        } else {
            // No pooled bitmap is used here: the sampled bitmap is only a step towards the scaled
            // thumbnail.
            final Bitmap sampled = decodeSampledBitmap(filePath, maxWidth, maxHeight, false);
            if (sampled != null) {
                final Point size = fitWithin(new Point(sampled.getWidth(), sampled.getHeight()), maxWidth, maxHeight);
                thumbnail = Bitmap.createScaledBitmap(sampled, size.x, size.y, true);
            }
        }
        if (thumbnail == null) {
            return null;
        }

        final File thumbnailFile = writeThumbnail(context, thumbnail, messageId, 85);
        if (thumbnailFile == null) return null;
        // Cached under the thumbnail's path so the chat row can size itself without reading the
        // file.
        final Point shown = new Point(thumbnail.getWidth(), thumbnail.getHeight());
        synchronized (imageDimensions) {
            imageDimensions.put(thumbnailFile.getPath(), shown);
        }
        // Any file type other than "video" is recorded as "image".
        final String type = "video".equals(fileType) ? "video" : "image";
        return type + "," + shown.x + "," + shown.y + "," + thumbnailFile.getPath();
    }

    /**
     * Writes a message's thumbnail as a JPEG into the app's private thumbnail folder.
     * @return the file, or <code>null</code> if it could not be written.
     */
    public static File writeThumbnail(Context context, Bitmap thumbnail, long messageId, int quality) {
        final File dir = getThumbnailDirectory(context);
        if (dir == null) return null;
        final File thumbnailFile = new File(dir, StorageUtil.createThumbnailFileName(messageId));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbnailFile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            if (DalApplication.DEBUG) {
                String message = "Thumbnail not written: " + e;
            }
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return thumbnailFile;
    }

    /**
     * @return the app's private folder for chat thumbnails, or <code>null</code> if it can't be made.
     */
    public static File getThumbnailDirectory(Context context) {
        final File dir = new File(context.getFilesDir(), "thumbnails");
        // mkdirs returns false for a folder that already exists, so the folder is checked first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * Reads an image file, scaled down so its longer side is at most {@value #MAX_UPLOAD_SIZE}
     * pixels, and compresses it as JPEG for upload.
     * @return the JPEG bytes, or <code>null</code> if the file can't be decoded.
     */
    public static byte[] compressImageFile(String filePath) {
        // The sampled bitmap can still exceed the limit (a 4000x3000 photo decodes at 2000x1500),
        // so it is fitted below.
        final Bitmap sampled = decodeSampledBitmap(filePath, MAX_UPLOAD_SIZE, MAX_UPLOAD_SIZE, false);
        if (sampled == null) {
            return null;
        }
        final Point size = fitWithin(new Point(sampled.getWidth(), sampled.getHeight()), MAX_UPLOAD_SIZE, MAX_UPLOAD_SIZE);
        // When sampling already fits, the sampled bitmap is compressed directly without another
        // copy.
        final Bitmap scaled = (size.x == sampled.getWidth() && size.y == sampled.getHeight())
                ? sampled : Bitmap.createScaledBitmap(sampled, size.x, size.y, true);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
