/*
 * Starts PhotoMsgDescActivity or VideoMsgDescActivity with a file_path extra, types a description,
 * presses send and reads back the result intent. It checks that the path, the trimmed description
 * and a file type matching the screen come back with RESULT_OK.
 */
package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ixvaza.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sending a photo or video: the description screen returns the file, its description and
 * its type, the extras ChatActivity hands to FileMsgOutService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoMsgDescActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private Intent send(Class<? extends Activity> screen, String path, String desc) {
        Intent start = new Intent(context, screen).putExtra("file_path", path);
        // setup runs the activity through create, start and resume, so its views exist before they
        // are looked up.
        Activity activity = Robolectric.buildActivity(screen, start).setup().get();
        ((EditText) activity.findViewById(R.id.mediaDescEditText)).setText(desc);
        activity.findViewById(R.id.sendMediaButton).performClick();
        // send asserts the OK result and the finishing state itself, so every test that uses it
        // checks both.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void photoIsReturnedWithItsTrimmedDescription() {
        // Leading and trailing spaces are expected to go, so "  at the beach " returns as "at the
        // beach".
        Intent result = send(PhotoMsgDescActivity.class, "/sdcard/Pictures/beach.jpg", "  at the beach ");

        assertEquals("/sdcard/Pictures/beach.jpg", result.getStringExtra("file_path"));
        assertEquals("at the beach", result.getStringExtra("file_desc"));
        assertEquals("image", result.getStringExtra("file_type"));
    }

    @Test
    public void videoIsReturnedAsVideo() {
        Intent result = send(VideoMsgDescActivity.class, "/sdcard/Movies/clip.mp4", "");

        assertEquals("/sdcard/Movies/clip.mp4", result.getStringExtra("file_path"));
        // An empty description still comes back, as an empty string rather than null.
        assertEquals("", result.getStringExtra("file_desc"));
        assertEquals("video", result.getStringExtra("file_type"));
    }
}
