/*
 * Opens DalChatActivity for the conversation u200, with the push-to-talk preference set per test,
 * after registering a DalService binder so the screen's bind succeeds. The tests check three
 * things. A chosen emoji drawable is typed in as its code points at the cursor. A two-second hold
 * of the record button starts FileMsgOutService with an audio file for u200. Non-blank text swaps
 * the record button for the send button.
 */
package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.FileMsgOutService;
import com.ixvaza.android.sip.DalService;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The chat screen as a conversation opens it: an emoji tapped in the grid is typed into the
 * message, and with push-to-talk on, holding the record button sends the recording to
 * FileMsgOutService as a voice message for the open conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DalChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindCallService() {
        // The chat screen is a call screen too and binds the SIP service when it starts.
        IBinder binder = Robolectric.setupService(DalService.class).onBind(new Intent(app, DalService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalService.class), binder);
    }

    private DalChatActivity open(boolean ptt) {
        // Written before the activity is built, since the tests expect this preference to decide
        // whether the record button appears.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_ptt", ptt).commit();
        Intent intent = new Intent(app, DalChatActivity.class).putExtra("remote_entity", "u200");
        DalChatActivity activity = Robolectric.buildActivity(DalChatActivity.class, intent).setup().get();
        // Runs work the activity posted to the main looper during setup before the test touches
        // its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void emojiTappedInTheGridIsTypedIntoTheMessage() {
        DalChatActivity activity = open(false);
        EditText input = activity.findViewById(R.id.msgEditText);
        input.setText("Hi ");
        // The cursor sits after "Hi ", so the emoji is expected at the end of the text.
        input.setSelection(3);

        // The flag drawable is expected to insert two regional indicator code points, U+1F1FA then
        // U+1F1F8. Each is a surrogate pair, so four chars follow "Hi ".
        activity.onEmojiSelected(R.drawable.emoji_1f1fa_1f1f8);

        assertEquals("Hi " + new String(Character.toChars(0x1f1fa)) + new String(Character.toChars(0x1f1f8)),
                input.getText().toString());
    }

    @Test
    public void holdingTheRecordButtonSendsAVoiceMessage() {
        // Granted before the activity opens, so its permission checks pass when the button is
        // pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DalChatActivity activity = open(true);
        View record = activity.findViewById(R.id.record_button);
        assertEquals(View.VISIBLE, record.getVisibility());

        // Each event uses the current uptime as both down and event time. The clock moves 2000 ms
        // between them, so the hold lasts two seconds.
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));

        // The screen also starts the call service; the voice message goes to FileMsgOutService.
        Intent sent = shadowOf(app).getNextStartedService();
        // Started services come off a queue in order. Entries for other services, such as the call
        // service, are skipped until FileMsgOutService turns up or the queue runs out and returns
        // null.
        while (sent != null && !FileMsgOutService.class.getName().equals(sent.getComponent().getClassName())) {
            sent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(sent);
        assertEquals("audio", sent.getStringExtra("file_type"));
        // Only the .m4a suffix is checked, because the file name itself is generated.
        assertTrue(sent.getStringExtra("file_path").endsWith(".m4a"));
        // The recipients extra is a serializable list holding just the open conversation's id.
        assertEquals(List.of("u200"), sent.getSerializableExtra("recipients"));
    }

    @Test
    public void typedTextSwapsTheRecordButtonForTheSendButton() {
        DalChatActivity activity = open(true);
        EditText input = activity.findViewById(R.id.msgEditText);

        // Setting the text fires the input's listeners at once, so the visibilities can be checked
        // straight after.
        input.setText("hello");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendMsgImageButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.record_button).getVisibility());

        // Whitespace-only text counts as empty and brings the record button back. INVISIBLE rather
        // than GONE keeps each button's space in the layout.
        input.setText("  ");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sendMsgImageButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_button).getVisibility());
    }
}
