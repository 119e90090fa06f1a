/*
 * Checks that the photo viewer, opened on one image message of a conversation, pages only through
 * that conversation's image messages and starts at the one given. The test logs a customer in,
 * stores two image messages and one text message for the same peer, and opens the viewer on the
 * second image's record id. It then polls the main looper until the pager has pages and checks
 * their count and the current index.
 */
package com.ixvaza.android.chat.image_swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.viewpager.widget.ViewPager;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.stickers.StoreTestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.webapi.WebApiServer;

/**
 * The photo viewer: opened on a photo message of a conversation, it pages through the
 * conversation's photos, starting at the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoViewerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private WebApiServer server;

    @After
    public void closeDatabaseAndServer() {
        // Releases the database helper's shared instance and stops the login server, so the next
        // test starts with neither.
        ChatDatabaseHelper.releaseInstance();
        StoreTestSupport.stop(server);
    }

    private String photo(String name) throws Exception {
        // Writes a 64 by 48 solid red PNG into the app's files directory and returns its path, so
        // each image message points at a real file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void viewerPagesThroughTheConversationPhotosStartingAtTheTappedOne() throws Exception {
        // The viewer shows the photos of the signed-in customer's conversations. The chat
        // connection the login starts stays on this machine.
        if (System.getProperty("ixvaza.xmpp.host") == null) System.setProperty("ixvaza.xmpp.host", "127.0.0.1");
        server = StoreTestSupport.startAndLogIn(app, "viewer@example.org", null);
        ChatDatabaseHelper db = ChatDatabaseHelper.getInstance(app);
        long now = System.currentTimeMillis();
        db.insertMessage("u200", true, "p1", "first", now, 0, false, "image", photo("a.png"), null, null);
        // insertMessage returns the new row's id, which the viewer receives as record_id.
        long second = db.insertMessage("u200", true, "p2", "second", now + 1000, 0, false, "image", photo("b.png"), null, null);
        // A text message with no type and no file, which the viewer must leave out of its pages.
        db.insertMessage("u200", true, "t1", "just text", now + 2000, 0, false, null, null, null, null);

        Intent intent = new Intent(app, PhotoViewerActivity.class)
                .putExtra("record_id", second).putExtra("remote_user", "u200");
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        ViewPager pager = null;
        // Polls up to 100 times, 20 ms apart (about two seconds in all), running the main looper
        // each time so queued loading can finish.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            pager = activity.findViewById(R.id.viewPager);
            if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) break;
        }

        assertNotNull(pager);
        // Two pages, for a.png and b.png, with the current index at 1, where b.png, the record the
        // viewer was opened on, follows a.png.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
