/*
 * Fills the caption synchronously in onCreate. It then looks up the record's attachment path and
 * decodes the image in an AsyncTask, which keeps the database read and the decoding off the UI
 * thread. Back on the UI thread, the result either reveals the not-available text or is shown and
 * wrapped in a PhotoViewAttacher for zooming, and onDestroy cleans that attacher up. The image
 * view and the not-available text are held in fields because the task's callback uses them after
 * onCreate has returned.
 */
package com.ixvaza.android.chat.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.image.BitmapLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows the photo of one photo message ("record_id") full screen, zoomable, with the message
 * text ("msg_text") as caption.
 */
public class PhotoMsgViewActivity extends AppCompatActivity {

    private ImageView photoImageView;
    private TextView notAvailableTextView;
    private PhotoViewAttacher photoViewAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_msg_view_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        photoImageView = (ImageView) findViewById(R.id.photoMsgImageView);
        notAvailableTextView = (TextView) findViewById(R.id.notAvailableTextView);
        final TextView descTextView = (TextView) findViewById(R.id.photoDescTextView);

        final String msgText = getIntent().getStringExtra("msg_text");
        if (TextUtils.isEmpty(msgText)) {
            descTextView.setVisibility(View.GONE);
        } else {
            // The caption is converted to emoji spans sized for the media description text. When
            // toEmojiSpannable returns null, the raw text is shown instead.
            final int emojiSize = EmojiSpans.preferredEmojiSize(this, R.dimen.media_description_text_size);
            final Spannable emojiText = EmojiSpans.toEmojiSpannable(this, msgText, emojiSize);
            descTextView.setText(emojiText != null ? emojiText : msgText);
        }

        // -1 is used when the record ID extra is missing and is looked up like any other ID.
        final long recordId = getIntent().getLongExtra("record_id", -1);
        // The metrics are read on the UI thread and captured by the task to bound the decoded
        // size.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        new AsyncTask<Long, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Long... params) {
                final String filePath = ChatDatabaseHelper.getInstance(PhotoMsgViewActivity.this).getAttachmentPath(params[0]);
                if (filePath == null) return null;
                return BitmapLoader.decodeSampledBitmap(filePath, metrics.widthPixels, metrics.heightPixels, false);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // If the activity is already finishing when the decode completes, the bitmap is
                // dropped and no views are touched.
                if (isFinishing()) return;
                if (bitmap == null) {
                    notAvailableTextView.setVisibility(View.VISIBLE);
                    return;
                }
                photoImageView.setImageBitmap(bitmap);
                // The attacher is created only after the bitmap is set. It stays null when loading
                // failed, which onDestroy checks for.
                photoViewAttacher = new PhotoViewAttacher(photoImageView);
            }
        }.execute(recordId);
    }

    @Override
    protected void onDestroy() {
        if (photoViewAttacher != null) {
            // cleanup frees what the attacher set up on the image view, and the field is cleared
            // so the attacher isn't used again.
            photoViewAttacher.cleanup();
            photoViewAttacher = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
