/*
 * Displays an overlay that mirrors the call option buttons with white-tinted icons over a tinted
 * hand image, and closes when either of its two clickable views is tapped. The layout is set
 * first, then each mirror icon is loaded and tinted, and the SMS callback mirror appears only when
 * the device check passes. Tapping the "do not show again" text also stores a true flag under a
 * private preferences key before the activity finishes.
 */
package com.ixvaza.android.keypad.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.DeviceUtils;

public class CallOptionsOverlayActivity extends CallbackActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // Only the "do not show again" view writes the flag; the close cross goes straight to
        // finish.
        if (view.getId() == R.id.doNotShowAgainTextView) {
            final SharedPreferences.Editor editor = getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("call_options_overlay_disabled_key", true);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so finishing right after does not wait on storage.
            editor.apply();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, which would otherwise return
        // null and make the casts and setters fail.
        setContentView(R.layout.call_options_overlay_activity);
        // Set icons
        final Drawable ic_more_info = UiUtils.tintWhite(ContextCompat.getDrawable(this, R.drawable.ic_action_more_info));
        ((ImageView) findViewById(R.id.moreInfoImageViewMirror)).setImageDrawable(ic_more_info);
        if (DeviceUtils.isSupported()) {
            final Drawable ic_sms_call = UiUtils.tintWhite(ContextCompat.getDrawable(this, R.drawable.ic_action_sms_call));
            ((ImageView) findViewById(R.id.callbackOptionButton1ImageViewMirror)).setImageDrawable(ic_sms_call);
        }
        else {
            // Hide the SMS callback button if it is not supported by the device
            ((ViewGroup) findViewById(R.id.callbackOptionButton1Mirror)).setVisibility(View.GONE);
        }
        final Drawable ic_internet_call = UiUtils.tintWhite(ContextCompat.getDrawable(this, R.drawable.ic_action_internet_call));
        ((ImageView) findViewById(R.id.callbackOptionButton2ImageViewMirror)).setImageDrawable(ic_internet_call);
        // Apply tint to background image
        final Drawable whiteTintedOverlay = UiUtils.tintWhite(ContextCompat.getDrawable(this, R.drawable.overlay_hand_image));
        ((ImageView) findViewById(R.id.overlayImageView)).setImageDrawable(whiteTintedOverlay);
        // Set listener to Do not show again and close button clicks
        ((TextView) findViewById(R.id.doNotShowAgainTextView)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.closeCrossImageView)).setOnClickListener(this);
    }
}
