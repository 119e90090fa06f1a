/*
 * Writes solid-colour PNG photos into the app's cache directory and runs BitmapLoader on them. The
 * thumbnail test parses the returned "type,width,height,path" string. It checks that a 2:1 photo
 * is scaled to the chat placeholder's maximum width and keeps its shape, and that the file on disk
 * has exactly those dimensions. Deleting through the same info string must then remove the file.
 * The upload test checks that a 2560×1280 photo is compressed to a 1280×640 image.
 */
package com.ixvaza.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.ixvaza.android.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Photo messages: the chat row shows a thumbnail made from the sent or downloaded photo, sized
 * to fit the row's placeholder box, and described by "image,width,height,path".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapLoaderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The size goes into the file name so photos of different sizes do not overwrite each other;
     * PNG is lossless, so the quality of 100 does not change any pixels.
     */
    private File writePhoto(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(context.getCacheDir(), "photo_" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void photoThumbnailFitsThePlaceholderBoxKeepingItsShape() throws Exception {
        File photo = writePhoto(1600, 800);
        int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_placeholder_max_width);
        int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_placeholder_max_height);

        String info = BitmapLoader.createThumbnail(context, photo.getPath(), 7L, "image");

        assertNotNull(info);
        // A limit of 4 keeps a path that contains commas whole in parts[3].
        String[] parts = info.split(",", 4);
        assertEquals("image", parts[0]);
        int width = Integer.parseInt(parts[1]);
        int height = Integer.parseInt(parts[2]);
        assertTrue(width <= maxWidth && height <= maxHeight);
        // The test expects width to be the limiting side: a 1600×800 photo comes out as maxWidth ×
        // maxWidth/2, and the 0.05 tolerance allows for rounding.
        assertEquals(maxWidth, width);
        assertEquals(2.0, (double) width / height, 0.05);
        File thumbnail = new File(parts[3]);
        assertTrue(thumbnail.isFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the header into outWidth and
        // outHeight, without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbnail.getPath(), options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);

        // Deleting the message deletes its thumbnail.
        BitmapLoader.deleteThumbnail(info);
        assertFalse(thumbnail.exists());
    }

    @Test
    public void uploadCopyIsScaledDownTo1280Pixels() throws Exception {
        File photo = writePhoto(2560, 1280);

        // 2560×1280 is halved to 1280×640, so the longer side ends at 1280 and the 2:1 shape is
        // kept.
        byte[] jpeg = BitmapLoader.compressImageFile(photo.getPath());

        assertNotNull(jpeg);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1280, decoded.getWidth());
        assertEquals(640, decoded.getHeight());
    }
}
