/*
 * Sets the caption, then resolves the record's attachment path through ChatDatabaseHelper on the
 * UI thread. When that path names an existing regular file, it attaches a MediaController to the
 * VideoView and starts playback right away. Otherwise the not-available text is shown and the
 * player is left unconfigured. Playback is paused whenever the activity pauses.
 */
package com.ixvaza.android.chat.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;

import java.io.File;

/**
 * Plays the video of one video message ("record_id") with playback controls, and shows the
 * message text ("msg_text") as caption.
 */
public class VideoMsgViewActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_msg_view_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoView = (VideoView) findViewById(R.id.videoMsgVideoView);
        final TextView notAvailableTextView = (TextView) findViewById(R.id.notAvailableTextView);
        final TextView descTextView = (TextView) findViewById(R.id.videoDescTextView);

        final String msgText = getIntent().getStringExtra("msg_text");
        if (TextUtils.isEmpty(msgText)) {
            descTextView.setVisibility(View.GONE);
        } else {
            // The caption is converted to emoji spans at the media description size; a null result
            // from toEmojiSpannable falls back to the plain text.
            final int emojiSize = EmojiSpans.preferredEmojiSize(this, R.dimen.media_description_text_size);
            final Spannable emojiText = EmojiSpans.toEmojiSpannable(this, msgText, emojiSize);
            descTextView.setText(emojiText != null ? emojiText : msgText);
        }

        final long recordId = getIntent().getLongExtra("record_id", -1);
        // The record ID defaults to -1 when the extra is missing, and the lookup runs directly on
        // the main thread.
        final String filePath = ChatDatabaseHelper.getInstance(this).getAttachmentPath(recordId);
        // A null path and a path that isn't an existing regular file, such as a deleted file or a
        // directory, both count as not available.
        if (filePath == null || !new File(filePath).isFile()) {
            notAvailableTextView.setVisibility(View.VISIBLE);
            return;
        }
        final MediaController controller = new MediaController(this);
        // Anchoring the controller to the video view positions its controls over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(filePath);
        videoView.start();
    }

    @Override
    protected void onPause() {
        // videoView is assigned before the early return in onCreate, so it is non-null here even
        // when no video was loaded.
        videoView.pause();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
