/*
 * Types coordinates into the location picker's two fields and presses send. The expected outcomes
 * are an OK result with a LatLng under selected_latlng and a finished activity, or, for an
 * out-of-range latitude, no result and a screen still open. A last test calls LocationUtil
 * directly for a fixed point. It expects a thumbnail info string of type, size and file path, and
 * an address text in degrees with hemisphere letters.
 */
package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.DalGeoLocation;
import com.ixvaza.android.util.LocationUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Locations in chat: the picker hands ChatActivity the chosen coordinates as
 * "selected_latlng", and a location message gets its address text and map thumbnail on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationPickerActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void typedCoordinatesAreReturnedAsTheSelectedLocation() {
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.latitudeEditText)).setText("-33.8688");
        ((EditText) activity.findViewById(R.id.longitudeEditText)).setText("151.2093");
        // The label should update as the fields change. Negative latitude shows as S and positive
        // longitude as E, each to five decimals, so -33.8688 becomes 33.86880° S.
        assertEquals("33.86880\u00b0 S, 151.20930\u00b0 E",
                ((TextView) activity.findViewById(R.id.locationAddressTextView)).getText().toString());

        activity.findViewById(R.id.sendSelectedLocationButton).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        LatLng selected = result.getParcelableExtra("selected_latlng");
        // A 1e-9 tolerance is used because the value is parsed from text and then carried in a
        // Parcelable.
        assertEquals(-33.8688, selected.latitude, 1e-9);
        assertEquals(151.2093, selected.longitude, 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coordinatesOutOfRangeAreNotSent() {
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.latitudeEditText)).setText("95");
        ((EditText) activity.findViewById(R.id.longitudeEditText)).setText("10");

        activity.findViewById(R.id.sendSelectedLocationButton).performClick();

        // Latitude 95 lies outside -90 to 90, so no result is set and the screen stays open;
        // longitude 10 is valid and plays no part.
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void locationMessageGetsItsMapThumbnailFile() {
        DalGeoLocation location = new DalGeoLocation(new LatLng(48.85837, 2.29448));
        // The expected size is read from dimension resources in pixels, so it matches whatever
        // density the test runs at.
        int width = context.getResources().getDimensionPixelSize(R.dimen.map_thumbnail_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.map_thumbnail_height);

        String info = LocationUtil.getMapThumbnailInfo(context, location, 12L);

        assertNotNull(info);
        // A limit of 4 keeps any comma in the file path inside the last part. The fields are type,
        // width, height and path, the same form the photo row uses.
        String[] parts = info.split(",", 4);
        assertEquals("location", parts[0]);
        assertEquals(width, Integer.parseInt(parts[1]));
        assertEquals(height, Integer.parseInt(parts[2]));
        // The thumbnail must exist as a file on disk, not merely be named.
        assertTrue(new File(parts[3]).isFile());
        // North latitude and east longitude print with N and E, to five decimals.
        assertEquals("48.85837\u00b0 N, 2.29448\u00b0 E", LocationUtil.getAddressText(context, location.getLocation()));
    }
}
