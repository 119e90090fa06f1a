/*
 * Reads a location and an optional description from the launching intent and fills the three views
 * of its layout, returning before any map work when the location extra is missing. A present
 * location is parsed by DalGeoLocation into a LatLng. LocationUtil then turns that LatLng into a
 * map bitmap, sized from two dimension resources, and into an address text. Up navigation acts
 * like the back button.
 */
package com.ixvaza.android.chat.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.DalGeoLocation;
import com.ixvaza.android.util.LocationUtil;

/**
 * Shows a received or sent location ("geoloc_xml"): its map, its coordinates and the message's
 * description ("geoloc_desc").
 */
public class LocationViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_view_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is used without a null check, so the toolbar set on the line before
        // must exist in the layout.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ImageView mapImageView = (ImageView) findViewById(R.id.locationMapImageView);
        final TextView addressTextView = (TextView) findViewById(R.id.locationAddressTextView);
        final TextView descTextView = (TextView) findViewById(R.id.locationDescTextView);

        final String geolocXml = getIntent().getStringExtra("geoloc_xml");
        final String desc = getIntent().getStringExtra("geoloc_desc");

        // TextUtils.isEmpty treats a missing extra (null) and an empty string alike, so the view
        // is removed instead of showing blank space.
        if (TextUtils.isEmpty(desc)) {
            descTextView.setVisibility(View.GONE);
        } else {
            descTextView.setText(desc);
        }

        // With no location, the placeholder map and a not-available message take the thumbnail's
        // place, and the early return skips parsing and drawing.
        if (TextUtils.isEmpty(geolocXml)) {
            mapImageView.setImageResource(R.drawable.map_placeholder);
            addressTextView.setText(R.string.location_not_available);
            return;
        }
        final LatLng location = new DalGeoLocation(geolocXml).getLocation();
        // getDimensionPixelSize converts the thumbnail dimensions to whole pixels for the current
        // screen density.
        final int width = getResources().getDimensionPixelSize(R.dimen.map_thumbnail_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.map_thumbnail_height);
        mapImageView.setImageBitmap(LocationUtil.drawMap(location, width, height));
        addressTextView.setText(LocationUtil.getAddressText(this, location));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
