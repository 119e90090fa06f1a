/*
 * Previews the image file named by the launching intent, decoded at screen size, and collects a
 * description for it. The path is stored in a field at creation. The click handler reads that path
 * and the description field again, packs them with the type into a result intent and closes the
 * screen. The up arrow behaves like back and leaves no result set.
 */
package com.ixvaza.android.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.R;
import com.ixvaza.android.image.BitmapLoader;

/**
 * Shows a picked or captured photo with a field for its description. Sending returns the
 * extras "file_path", "file_desc" and "file_type" ("image") to the chat; backing out cancels.
 */
public class PhotoMsgDescActivity extends AppCompatActivity implements View.OnClickListener {

    private String filePath;
    private EditText descEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_msg_desc_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept in a field because onClick returns this same path unchanged. It is null when the
        // extra is absent.
        filePath = getIntent().getStringExtra("file_path");
        descEditText = (EditText) findViewById(R.id.mediaDescEditText);
        findViewById(R.id.sendMediaButton).setOnClickListener(this);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Decoding is skipped for a null path, and the screen's pixel width and height bound the
        // sampled decode. A null bitmap from either case falls back to the placeholder image.
        final Bitmap preview = (filePath == null) ? null
                : BitmapLoader.decodeSampledBitmap(filePath, metrics.widthPixels, metrics.heightPixels, false);
        final ImageView previewView = (ImageView) findViewById(R.id.mediaPreviewImageView);
        if (preview != null) {
            previewView.setImageBitmap(preview);
        } else {
            previewView.setImageResource(R.drawable.image_placeholder);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendMediaButton) {
            final Intent result = new Intent();
            result.putExtra("file_path", filePath);
            // Surrounding whitespace is trimmed, so a blank description comes back as an empty
            // string.
            result.putExtra("file_desc", descEditText.getText().toString().trim());
            result.putExtra("file_type", "image");
            // RESULT_OK is set only here; leaving the screen any other way finishes with the
            // default cancelled result.
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
