/*
 * Keeps the chosen location only in the two text fields. The last known position is written into
 * them on first creation or from the current-location button, and every edit parses them again
 * through getSelectedLocation to redraw the map preview and address. Sending parses them the same
 * way and finishes with RESULT_OK only when both are valid numbers in range.
 */
package com.ixvaza.android.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.ixvaza.android.R;
import com.ixvaza.android.util.LocationUtil;

import java.util.Locale;

/**
 * Lets the user choose the location to send: the device's last known position, when the
 * location permission allows it, or coordinates typed in. Sending returns the extra
 * "selected_latlng" (a {@link LatLng}) to the chat.
 */
public class LocationPickerActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    private EditText latitudeEditText;
    private EditText longitudeEditText;
    private ImageView mapImageView;
    private TextView addressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        latitudeEditText = (EditText) findViewById(R.id.latitudeEditText);
        longitudeEditText = (EditText) findViewById(R.id.longitudeEditText);
        mapImageView = (ImageView) findViewById(R.id.locationMapImageView);
        addressTextView = (TextView) findViewById(R.id.locationAddressTextView);
        findViewById(R.id.useCurrentLocationButton).setOnClickListener(this);
        findViewById(R.id.sendSelectedLocationButton).setOnClickListener(this);

        // Filled only on first creation, so text restored after the activity is recreated is not
        // overwritten.
        if (savedInstanceState == null) {
            showLocation(getLastKnownLocation());
        }
        // The watchers are added after the first fill, so updatePreview then runs once, by the
        // explicit call below.
        latitudeEditText.addTextChangedListener(this);
        longitudeEditText.addTextChangedListener(this);
        updatePreview();
    }

    /**
     * @return the freshest last known position of any provider, or <code>null</code> if there is
     * none or the location permission is not granted.
     */
    private LatLng getLastKnownLocation() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        try {
            // Only enabled providers are asked, and the fix with the latest time wins, whichever
            // provider gave it.
            for (String provider : manager.getProviders(true)) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A missing location permission throws here and is treated like having no fix.
            return null;
        }
        return (best == null) ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }

    private void showLocation(LatLng location) {
        if (location == null) return;
        // Locale.US keeps '.' as the decimal separator so that Double.parseDouble can read the
        // text back; 52.5200066 becomes "52.520007".
        latitudeEditText.setText(String.format(Locale.US, "%.6f", location.latitude));
        longitudeEditText.setText(String.format(Locale.US, "%.6f", location.longitude));
    }

    /**
     * @return the typed coordinates, or <code>null</code> if they are not numbers in range.
     */
    LatLng getSelectedLocation() {
        try {
            // Empty or non-numeric text throws NumberFormatException and gives null.
            final double latitude = Double.parseDouble(latitudeEditText.getText().toString().trim());
            final double longitude = Double.parseDouble(longitudeEditText.getText().toString().trim());
            // The limits are inclusive: latitude 90 and longitude -180 pass, latitude 90.000001
            // fails.
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                return null;
            }
            return new LatLng(latitude, longitude);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void updatePreview() {
        final LatLng location = getSelectedLocation();
        if (location == null) {
            mapImageView.setImageResource(R.drawable.map_placeholder);
            addressTextView.setText(R.string.location_invalid_coordinates);
        } else {
            // The thumbnail size comes from dimension resources, in whole pixels.
            final int width = getResources().getDimensionPixelSize(R.dimen.map_thumbnail_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.map_thumbnail_height);
            mapImageView.setImageBitmap(LocationUtil.drawMap(location, width, height));
            addressTextView.setText(LocationUtil.getAddressText(this, location));
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.useCurrentLocationButton) {
            final LatLng current = getLastKnownLocation();
            // With no fix available the fields keep their text and only a toast is shown.
            if (current == null) {
                Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_SHORT).show();
            } else {
                showLocation(current);
            }
        } else if (id == R.id.sendSelectedLocationButton) {
            // The fields are parsed again at send time rather than relying on the last preview.
            final LatLng location = getSelectedLocation();
            if (location == null) {
                Toast.makeText(this, R.string.location_invalid_coordinates, Toast.LENGTH_SHORT).show();
                return;
            }
            final Intent result = new Intent();
            // LatLng is Parcelable, so the result can carry it directly as an extra.
            result.putExtra("selected_latlng", location);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so an edit to either redraws the preview from both
        // values.
        updatePreview();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back and closes without setting a result.
        onBackPressed();
        return true;
    }
}
