package com.ixvaza.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.DalGeoLocation;
import com.ixvaza.android.image.BitmapLoader;

import java.io.File;
import java.util.Locale;

/**
 * Address text and map thumbnail of a shared location, both computed on the device from the
 * coordinates alone: the address is the coordinates in degrees, the thumbnail a drawn map tile
 * with a pin at the location.
 */
public class LocationUtil {
	private static final String TAG = LocationUtil.class.getSimpleName();

	/**
	 * Degrees of latitude and longitude between two grid lines of the drawn map tile.
	 */
	private static final double GRID_DEGREES = 0.01;

	/**
	 * @return the coordinates as text, e.g. "48.85837° N, 2.29448° E", or <code>null</code> for
	 * no location.
	 */
	public static String getAddressText(Context context, LatLng location) {
		if (location == null) {
			return null;
		}
		return String.format(Locale.US, "%.5f\u00b0 %s, %.5f\u00b0 %s",
				Math.abs(location.latitude), location.latitude < 0 ? "S" : "N",
				Math.abs(location.longitude), location.longitude < 0 ? "W" : "E");
	}

	/**
	 * Draws the map thumbnail of a location message into the thumbnail folder.
	 * @return the thumbnail info <code>location,width,height,path</code>, or <code>null</code>
	 * if it could not be written.
	 */
	public static String getMapThumbnailInfo(Context context, DalGeoLocation geoLocation, long messageId) {
		if (geoLocation == null || geoLocation.getLocation() == null) {
			return null;
		}
		final Resources res = context.getResources();
		final int width = res.getDimensionPixelSize(R.dimen.map_thumbnail_width);
		final int height = res.getDimensionPixelSize(R.dimen.map_thumbnail_height);
		final Bitmap bitmap = drawMap(geoLocation.getLocation(), width, height);

		final File file = BitmapLoader.writeThumbnail(context, bitmap, messageId, 90);
		if (file == null) {
			return null;
		}
		return "location," + width + "," + height + "," + file.getPath();
	}

	/**
	 * A map tile centred on the location: grid lines at fixed degrees, shifted with the
	 * coordinates so different places look different, and a pin in the middle.
	 */
	public static Bitmap drawMap(LatLng location, int width, int height) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));

		final Paint road = new Paint(Paint.ANTI_ALIAS_FLAG);
		road.setColor(Color.WHITE);
		road.setStrokeWidth(Math.max(2f, width / 60f));
		// One grid cell spans a quarter of the tile.
		final float cell = Math.min(width, height) / 4f;
		final float offsetX = (float) (((location.longitude % GRID_DEGREES) + GRID_DEGREES) % GRID_DEGREES / GRID_DEGREES) * cell;
		final float offsetY = (float) (((location.latitude % GRID_DEGREES) + GRID_DEGREES) % GRID_DEGREES / GRID_DEGREES) * cell;
		for (float x = -offsetX; x < width; x += cell) {
			canvas.drawLine(x, 0, x, height, road);
		}
		for (float y = offsetY - cell; y < height; y += cell) {
			canvas.drawLine(0, y, width, y, road);
		}

		final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
		pin.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
		final float radius = Math.min(width, height) / 12f;
		canvas.drawCircle(width / 2f, height / 2f, radius, pin);
		pin.setColor(Color.WHITE);
		canvas.drawCircle(width / 2f, height / 2f, radius / 2.5f, pin);
		return bitmap;
	}
}
