/*
 * Lists phone or notification ringtones as title-to-URI maps and turns the stored ringtone
 * preference into a URI to play. getRingtones reads RingtoneManager's cursor and puts a
 * placeholder entry first whose value starts with "default_". The two preference methods treat any
 * stored value with that prefix, or no value at all, as the system default. Both accept only
 * TYPE_NOTIFICATION or TYPE_RINGTONE and throw a RuntimeException for any other type.
 */
package com.ixvaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.settings.SettingsPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class RingtoneUtil {
	
	/**
	 * Keeps fallBack when no Ringtone is found or any exception is thrown. A caller therefore
	 * always gets a label back, though that label is null if fallBack is null.
	 */
	public static String getDefaultRingtoneTitle(Context c, int ringtoneType, String fallBack) {
    	String res = fallBack;
    	try {
        	Ringtone ringtone = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(ringtoneType));
        	if (ringtone != null) {
        		res = ringtone.getTitle(c);
        	}
    	} catch (Exception e) {
    		if (DalApplication.DEBUG) {
    			String debugMessage = "Exception " + e + " thrown in getDefaultRingtoneTitle(), using fallBack: " + fallBack;
    		}
    	}
    	return res;
	}
	
	public static Map<String, String> getNotificationRingtones(Activity activity) {
		if (DalApplication.DEBUG) {
			String debugMessage = "RingtoneUtil.getNotificationRingtones() invoked for " + activity.getClass().getSimpleName();
		}
		return getRingtones(activity, RingtoneManager.TYPE_NOTIFICATION);
	}
	
	public static Map<String, String> getPhoneRingtones(Activity activity) {
		if (DalApplication.DEBUG) {
			String debugMessage = "RingtoneUtil.getPhoneRingtones() invoked for " + activity.getClass().getSimpleName();
		}
		return getRingtones(activity, RingtoneManager.TYPE_RINGTONE);
	}
	
	public static Uri getPreferredRingtoneUri(Context context, int ringtoneType) {
		Uri res = null;
		if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION || ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			String uri = SettingsPreferences.getRingtonePref(context, ringtoneType);
			// Stored values starting with "default_" are the placeholder entries put first by
			// getRingtones, so they resolve to the system default URI rather than being parsed.
			if (uri != null && !uri.startsWith("default_")) {
				res = Uri.parse(uri);
				// Check for existence when using a non-default ringtone
				if (RingtoneManager.getRingtone(context, res) == null) {
					res = RingtoneManager.getDefaultUri(ringtoneType);
				}
			} else {
				// We can just return the default ringtone if no alternative is picked
				res = RingtoneManager.getDefaultUri(ringtoneType);
			}
		} else {
			throw new RuntimeException("RingtoneUtil.getPreferredRingtoneUri() must specify either TYPE_RINGTONE or TYPE_NOTIFICATION");
		}
		return res;
	}
	
	/**
	 * Returns the available ringtones of the given type, mapping each title to its URI.
	 * The default ringtone entry comes first.
	 */
    private static Map<String,String> getRingtones(Activity activity, int ringtoneType) {
		// Used only for the debug timing message below.
		long t1 = System.currentTimeMillis();
		RingtoneManager rm = new RingtoneManager(activity);
        rm.setType(ringtoneType);
		Cursor cursor = rm.getCursor();
		// Insertion order is kept, so the placeholder stays first and the cursor rows follow in
		// cursor order. A repeated title overwrites the earlier URI but keeps its original
		// position.
		Map<String,String> ringtones = new LinkedHashMap<String,String>();
		// Default entry first
		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			ringtones.put(activity.getString(R.string.pref_default_phone_ringtone), "default_call_ringtone");
		} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			ringtones.put(activity.getString(R.string.pref_default_msg_sound), "default_msg_ringtone");
		}
		while (cursor.moveToNext()) {
			ringtones.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
		}
    	if (DalApplication.DEBUG) {
    		String debugMessage = "getRingtones() time: " + (System.currentTimeMillis() - t1);
    	}
		return ringtones;
    }
    
    /**
     * Uses the same prefix test as getPreferredRingtoneUri but does not check that a custom URI
     * still exists. A stored custom ringtone that has gone missing reports false here, while
     * getPreferredRingtoneUri resolves it to the default.
     */
    public static boolean isPreferredRingtoneDefault(Context c, int ringtoneType) {
    	boolean res = true;
    	if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION || ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    		String ringtone = SettingsPreferences.getRingtonePref(c, ringtoneType);
			if (ringtone != null && !ringtone.startsWith("default_")) {
				res = false;
			}
    	} else {
			throw new RuntimeException("RingtoneUtil.getPreferredRingtoneUri() must specify either TYPE_RINGTONE or TYPE_NOTIFICATION");
    	}
    	return res;
	}
    
}
