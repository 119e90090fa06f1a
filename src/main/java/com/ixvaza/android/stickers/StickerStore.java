package com.ixvaza.android.stickers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps the downloaded sets, owned sets and recent stickers in the "dal_sticker_prefs" shared preferences.
 */
public class StickerStore {
	
	private static final Pattern PIPE = Pattern.compile("\\|");
	private static final Pattern COMMA = Pattern.compile(",");
	
	// ============================================================================================================
	// ===================== Lookup helpers =======================================================================
	
	
	public static OwnedSet findOwnedSet(String setName, List<OwnedSet> ownedSets) {
		for (OwnedSet current : ownedSets) {
			// The setName.equals() call throws when setName is null; a match uses the name only
			// and ignores the owned flag.
			if (setName.equals(current.setName)) {
				return current;
			}
		}
		return null;
	}
	
	
	private static int indexOfOwnedSet(String setName, List<OwnedSet> ownedSets) {
		int index = 0;
		for (OwnedSet current : ownedSets) {
			if (setName.equals(current.setName)) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	
	/**
	 * The sets that appear in locallyOwned move to the front, in that list's order, and the rest
	 * keep their relative order after them. For example, server [A,B,C] with owned [C,A] becomes
	 * [C,A,B].
	 */
	private static void sortByOwned(List<DalStickerSet> setsInOut, List<OwnedSet> locallyOwned) {

		if (locallyOwned.isEmpty()) {
			return;
		}

		// I need to make a copy of the input
		List<DalStickerSet> inputCopy = new ArrayList<>(setsInOut);
		setsInOut.clear();
		
		Iterator<DalStickerSet> iterator;
		
		for (OwnedSet ownedSet : locallyOwned) {
			
			iterator = inputCopy.iterator();
			
			while (iterator.hasNext()) {
				DalStickerSet next = iterator.next();
				if (next.getId().equals(ownedSet.setName)) {
					iterator.remove();
					setsInOut.add(next);
					// Only the first server set with a matching id is moved for each owned entry.
					break;
				}
			}
		}
		
		setsInOut.addAll(inputCopy);
	}

	
	// =========================================================================================================
	// ===================== Methods for Reading and Syncing ===================================================

	
	/**
	 * Adds the set as owned, unless it is already in the owned sets.
	 */
	public synchronized static void addOwnedSet(Context appContext, String customerPassword, String setID) {
		List<OwnedSet> ownedSets = getOwnedSets(appContext, customerPassword);
		if (indexOfOwnedSet(setID, ownedSets) == -1) {
			ownedSets.add(new OwnedSet(setID, true));
			saveOwnedSets(appContext, customerPassword, ownedSets);
		}
	}
	

	/**
	 * Fetches the normal and selected icon images of each owned set in the list.
	 */
	public static void downloadIcons(Context appContext, String customerPassword, String password, List<DalStickerSet> serverStickerSets) {
		
		if (serverStickerSets == null) {
			return;
		}
		
		File fileRoot = null;
		
		String setID;
		
		for (DalStickerSet current : serverStickerSets) {
			
			if (!current.isOwned() || TextUtils.isEmpty(current.getId())) {
				continue;
			}
			
			setID = current.getId().trim();
			
			if (setID.isEmpty()) {
				continue;
			}
			
			if (fileRoot == null) {
				fileRoot = StorageUtil.getStickerSetStorageLocation(appContext);
			}
			
			if (fileRoot == null) {
				return;
			}

			StickerDownloader.queryIfMissing(fileRoot, customerPassword, password, setID, "icon_normal.png");
			StickerDownloader.queryIfMissing(fileRoot, customerPassword, password, setID, "icon_selected.png");
		}
	}
	
	
	/**
	 * Reads the ids of the downloaded sets, stored separated by "|".
	 */
	public static List<String> getDownloadedSetIds(Context appContext) {
		
		long start = System.currentTimeMillis();
		
		String propLiteral;
		
		SharedPreferences stickerPrefs = appContext.getSharedPreferences("dal_sticker_prefs", Context.MODE_PRIVATE);
		
		propLiteral = stickerPrefs.getString("downloaded_sets", null);
		
		if (DalApplication.DEBUG) {
			String message = "getDownloadedSetIds() time (first part): " + (System.currentTimeMillis() - start) + "ms";
		}
		
		List<String> result = new ArrayList<>();
		
		if ( ! TextUtils.isEmpty(propLiteral)) {
			
			String[] split = PIPE.split(propLiteral);
			String trimmed;
			
			for (int index = 0; index < split.length; index++) {
				trimmed = split[index].trim();
				if ( ! trimmed.isEmpty()) {
					result.add(trimmed);
				}
			}
		}
		
		if (DalApplication.DEBUG) {
			String readMessage = "Read downloaded_sets => " + propLiteral;
			String listMessage = "Generated list: " + result;
		}
		
		if (DalApplication.DEBUG) {
			String message = "getDownloadedSetIds() time: " + (System.currentTimeMillis() - start) + "ms";
		}
		return result;
	}
	

	/**
	 * Reads the owned sets of the given customer, stored as "setName,t|setName,f|...".
	 */
	public static List<OwnedSet> getOwnedSets(Context appContext, String customerPassword) {

		long start = System.currentTimeMillis();
		
		String propLiteral;
		
		SharedPreferences stickerPrefs = appContext.getSharedPreferences("dal_sticker_prefs", Context.MODE_PRIVATE);
		
		propLiteral = stickerPrefs.getString("owned_sets_" + customerPassword, null);
		
		List<OwnedSet> result = new ArrayList<>();
		
		if (DalApplication.DEBUG) {
			String message = "getOwnedSets() time (first part): " + (System.currentTimeMillis() - start) + "ms";
		}
		
		if ( ! TextUtils.isEmpty(propLiteral)) {
			
			String[] split = PIPE.split(propLiteral);
			String trimmed;
			String parts[];
			String setName;
			String ownedStr;
			boolean owned;
			
			for (int index = 0; index < split.length; index++) {
				trimmed = split[index].trim();
				if (TextUtils.isEmpty(trimmed)) {
					continue;
				}

				// An entry without exactly one comma is skipped, so a set name that contains ","
				// or "|" cannot be stored.
				parts = COMMA.split(trimmed);
				if (parts.length != 2) {
					continue;
				}
				setName = parts[0].trim();
				if (setName.isEmpty()) {
					continue;
				}

				ownedStr = parts[1].trim();
				// Only "t" means owned; any other text, such as "f", reads as not owned.
				owned = ownedStr.equals("t");
				result.add(new OwnedSet(setName, owned));
			}
		}
		
		if (DalApplication.DEBUG) {
			String readMessage = "Read owned_sets_" + customerPassword + " => " + propLiteral;
			String listMessage = "Generated list: " + result;
		}
		
		if (DalApplication.DEBUG) {
			String message = "getOwnedSets() time: " + (System.currentTimeMillis() - start) + "ms";
		}
		return result;
	}
	
	
	public static boolean isOwned(Context appContext, String customerPassword, String setID) {
		List<OwnedSet> ownedSets = getOwnedSets(appContext, customerPassword);
		OwnedSet matched = findOwnedSet(setID, ownedSets);
		return matched != null;
	}

	
	/**
	 * Cached list of recent sticker files; null until it is read or after it is cleared.
	 */
	private static List<File> recentFilesCache = null;	
	
	
	/**
	 * Returns the recent sticker files, reading them from the shared preferences when there is no cached list.
	 * Files which no longer exist are left out.
	 */
	public synchronized static List<File> getRecentStickers(Context appContext, String customerPassword) {
		
		if (recentFilesCache != null) {
			// The cached list itself is returned, not a copy, and markRecentSticker() changes it
			// in place. The cache is also not tied to customerPassword, so it stays in use until
			// clearRecentCache() is called.
			return recentFilesCache;
		}
		
		long start = System.currentTimeMillis();
		
		String propLiteral;
		
		SharedPreferences stickerPrefs = appContext.getSharedPreferences("dal_sticker_prefs", Context.MODE_PRIVATE);
		
		propLiteral = stickerPrefs.getString("recents_" + customerPassword, null);
		
		if (DalApplication.DEBUG) {
			String message = "getRecentStickers() time (first part): " + (System.currentTimeMillis() - start) + "ms";
		}
		
		List<File> result = new LinkedList<>();
		
		File stickerDir = StorageUtil.getStickerSetStorageLocation(appContext);

		if ( (! TextUtils.isEmpty(propLiteral)) && (stickerDir != null) ) {
			
			String[] split = PIPE.split(propLiteral);
			String trimmed;

			for (int index = 0; index < split.length; index++) {
				trimmed = split[index].trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				File toPut = new File(stickerDir, trimmed);
				// Files that no longer exist are dropped when the list is read, but the stored
				// preference is not rewritten.
				if (toPut.exists()) {
					result.add(toPut);
				}
			}
		}
		
		if (DalApplication.DEBUG) {
			String readMessage = "Read recents_" + customerPassword + " => " + propLiteral;
			String listMessage = "Generated list: " + result;
		}
		
		if (DalApplication.DEBUG) {
			String message = "getRecentStickers() time: " + (System.currentTimeMillis() - start) + "ms";
		}
		
		recentFilesCache = result;
		return result;
	}
	
	
	// =================================================================================================
	// ========================== Methods for updating the stored data ================================
	
	
	/**
	 * Rebuilds the owned sets from the owned sets in the server list, reusing the stored entry of a set
	 * where there is one, and saves them if the result differs from the stored list.
	 */
	public synchronized static void syncOwnedSets(Context appContext, String customerPassword, List<DalStickerSet> serverStickerSets) {

		if (serverStickerSets == null) {
			return;
		}

		String customerIdStr;
		
		List<OwnedSet> cachedOwnedSets = getOwnedSets(appContext, customerPassword);
		
		List<OwnedSet> afterSync = new ArrayList<>();
		
		for (DalStickerSet current : serverStickerSets) {
			
			if (TextUtils.isEmpty(current.getId())) {
				continue;
			}
			
			customerIdStr = current.getId().trim();
			
			if (customerIdStr.isEmpty()) {
				continue;
			}
			
			// Only owned sets are kept
			if (current.isOwned()) {
				
				// The stored entry is reused, so its owned flag (which can be false) stays as it
				// was, instead of being reset to true.
				OwnedSet toPut = findOwnedSet(customerIdStr, cachedOwnedSets);
				
				if (toPut == null) {
					toPut = new OwnedSet(customerIdStr, true);
				}
				
				afterSync.add(toPut);
			}
		} 
		
		// List.equals() on OwnedSet compares object references, which works here because reused
		// entries are the same instances taken from cachedOwnedSets.
		if ( ! afterSync.equals(cachedOwnedSets)) {
			saveOwnedSets(appContext, customerPassword, afterSync);
		}
	}
	
	
	/**
	 * Read-Write method 
	 */
	public synchronized static void updateOwnedFromSets(Context appContext, String customerPassword, List<DalStickerSet> serverStickerSets, boolean sort) {

		if (serverStickerSets == null) {
			return;
		}

		String customerIdStr;
		boolean changes = false;
		List<OwnedSet> cachedOwnedSets = getOwnedSets(appContext, customerPassword);
		int index;

		
		// For each set read from the server:
		// a) If they are owned, then if they are not already in the cached owned list add them
		// b) If they are not owned, then if they are already in the cached owned list remove them
		
		for (DalStickerSet current : serverStickerSets) {
			
			if (TextUtils.isEmpty(current.getId())) {
				continue;
			}
			
			customerIdStr = current.getId().trim();
			
			if (customerIdStr.isEmpty()) {
				continue;
			}

			index = indexOfOwnedSet(customerIdStr, cachedOwnedSets);
			
			// Individual update algorithm part 1 - add if the current server sticker set is 'owned' flag is on.
			if (current.isOwned()) {
				
				if (index != -1) {
					continue;
				}
				
				cachedOwnedSets.add(new OwnedSet(customerIdStr, true));
				changes = true;
			}
			
			// Individual update algorithm part 2 - remove if the 'owned' flag is off.
			else {
				if (index == -1) {
					continue;
				}
				// Removing by index stays correct because each pass looks the index up again after
				// any earlier change.
				cachedOwnedSets.remove(index);
				changes = true;
			}
		}

		if (changes) {
			saveOwnedSets(appContext, customerPassword, cachedOwnedSets);
		}

		// Sorting happens even when nothing was saved; the server list passed in is reordered in
		// place.
		if (sort)
			sortByOwned(serverStickerSets, cachedOwnedSets);
	}

	
	/**
	 * Adds the set to or removes it from the downloaded sets; saves only if the list changed.
	 */
	public synchronized static void setDownloaded(Context appContext, String setID, boolean downloaded) {
		
		if (TextUtils.isEmpty(setID)) {
			return;
		}
		
		List<String> downloadedSetIDs = getDownloadedSetIds(appContext);
		
		if (downloaded && !downloadedSetIDs.contains(setID)) {
			downloadedSetIDs.add(setID);
			saveDownloadedSetIds(appContext, downloadedSetIDs);
		} else if (!downloaded && downloadedSetIDs.contains(setID)) {
			downloadedSetIDs.remove(setID);
			saveDownloadedSetIds(appContext, downloadedSetIDs);
		}
	}
	
	
	/**
	 * Changes the owned flag of a stored {@link OwnedSet}.
	 * <p>
	 * If no changes are done to the list, this method won't do any saving.
	 */
	public synchronized static void setOwned(Context appContext, String customerPassword, String setID, boolean owned) {
		
		if (TextUtils.isEmpty(setID)) {
			return;
		}
		
		List<OwnedSet> ownedSets = getOwnedSets(appContext, customerPassword);
		
		OwnedSet toModify = findOwnedSet(setID, ownedSets);
		
		// A set that is missing from the list is never added by this method; addOwnedSet() is what
		// adds new entries.
		if (toModify == null) {
			// If the ownedSet is not found in the list, do nothing.
			return;
		}
		
		if (owned && !toModify.owned) {
			toModify.owned = true;	
			saveOwnedSets(appContext, customerPassword, ownedSets);
		} else if (!owned && toModify.owned) {
			toModify.owned = false;
			saveOwnedSets(appContext, customerPassword, ownedSets);
		}
	}
	
	
	public synchronized static void clearRecentCache() {
		recentFilesCache = null;
	}
	
	
	// ==================================================================================================
	// ========================= Write methods only ====================================================

	
	private static void saveDownloadedSetIds(Context appContext, List<String> downloadedSetIds) {
		long start = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		if (downloadedSetIds != null) for (String current : downloadedSetIds) {
			if (TextUtils.isEmpty(current)) {
				continue;
			}
			current = current.trim();
			if (current.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append(current);
		}

		SharedPreferences stickerPrefs = appContext.getSharedPreferences("dal_sticker_prefs", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = stickerPrefs.edit();
		
		editor.putString("downloaded_sets", sb.toString());
		
		// apply() writes in the background, so a read made right afterwards still sees the new
		// value through the same SharedPreferences instance.
		editor.apply();
		
		if (DalApplication.DEBUG) {
			String wroteMessage = "Wrote downloaded_sets => " + sb.toString();
			String listMessage = "From list: " + downloadedSetIds;
		}
		
		if (DalApplication.DEBUG) {
			String message = "updateDownloadedSetIds() time: " + (System.currentTimeMillis() - start) + "ms";
		}
	}
	
	
	private static void saveOwnedSets(Context appContext, String customerPassword, List<OwnedSet> ownedSets2) {
		long start = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		if (ownedSets2 != null) for (OwnedSet current : ownedSets2) {
			String setName = current.setName;
			if (TextUtils.isEmpty(setName)) {
				continue;
			}
			setName = setName.trim();
			if (setName.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append(setName);
			sb.append(",");
			sb.append(current.owned ? "t" : "f");
		}

		SharedPreferences stickerPrefs = appContext.getSharedPreferences("dal_sticker_prefs", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = stickerPrefs.edit();
		
		editor.putString("owned_sets_" + customerPassword, sb.toString());
		
		editor.apply();
		
		if (DalApplication.DEBUG) {
			String wroteMessage = "Wrote owned_sets_" + customerPassword + " => " + sb.toString();
			String listMessage = "From list: " + ownedSets2;
		}
		
		if (DalApplication.DEBUG) {
			String message = "updateOwnedSets() time: " + (System.currentTimeMillis() - start) + "ms";
		}
		
		Intent intent = new Intent();
		intent.setAction("com.ixvaza.android.ACTION_OWNED_SETS_MODIFIED");
		// The list is attached only when it is an ArrayList; otherwise the broadcast carries no
		// "owned_sets" extra.
		if (ownedSets2 instanceof ArrayList) {
			intent.putParcelableArrayListExtra("owned_sets", (ArrayList<OwnedSet>) ownedSets2);
		}
		appContext.sendBroadcast(intent);
	}
	
	
	public synchronized static void markRecentSticker(Context appContext, String relativePath) {
		
		// The relative path is expected in the form setName/fileName
		
		if (File.separatorChar != '/') {
			String[] parts = relativePath.split("/");
			if (parts.length == 2) {
				relativePath = parts[0] + File.separator + parts[1];
			}
		}
		
		File stickerDir = StorageUtil.getStickerSetStorageLocation(appContext);
		if (stickerDir == null) {
			return;
		}

		File toMark = new File(stickerDir, relativePath);
		String customerPassword = "";
		DalSessionManager dsm = DalSessionManager.getInstance(appContext);
		DalAccount account = dsm.getAccount();
		if (account != null && account.getCustomerPassword() != null) {
			customerPassword = account.getCustomerPassword();
		} 

		List<File> recentStickersCache = StickerStore.getRecentStickers(appContext, customerPassword);
		
		int indexFound = recentStickersCache.indexOf(toMark);

		// An earlier entry is moved to the front; a new entry is inserted without anything being
		// removed.
		if (indexFound > 0) {
			recentStickersCache.remove(indexFound);
		}
		
		// Don't do anything if the requested sticker is already listed as the most recent one
		if (indexFound == 0) {
			return;
		}
		
		recentStickersCache.add(0, toMark);
		
		// Keep at most the 20 most recent stickers and save the list
		saveRecentStickers(appContext, customerPassword,
				recentStickersCache.size() > 20 ? new ArrayList<>(recentStickersCache.subList(0, 20)) : recentStickersCache);
	}
	
	private static void saveRecentStickers(Context appContext, String customerPassword, List<File> recentStickersCache) {

		long start = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		if (recentStickersCache != null) for (File current : recentStickersCache) {
			
			// Each item is expected in the form:
			// setName + File.separator + fileName
			String fileName = current.getName();
			String parentName = null;
			
			if (fileName.length() == 0) {
				continue;
			}
			
			File parentDir = current.getParentFile();
			if (parentDir == null) {
				continue;
			}
			parentName = parentDir.getName();
			
			if (parentName.length() == 0) {
				continue;
			}
			
			// This rebuilds the "setName/fileName" form that getRecentStickers() resolves against
			// the sticker directory.
			String propValue = parentName + File.separator + fileName;
			
			if (TextUtils.isEmpty(propValue)) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append(propValue);
		}

		StickerStore.recentFilesCache = recentStickersCache;
		
		SharedPreferences stickerPrefs = appContext.getSharedPreferences("dal_sticker_prefs", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = stickerPrefs.edit();
		
		editor.putString("recents_" + customerPassword, sb.toString());
		
		editor.apply();
		
		if (DalApplication.DEBUG) {
			String wroteMessage = "Wrote recents_" + customerPassword + " => " + sb.toString();
			String listMessage = "From list: " + recentStickersCache;
		}
		
		if (DalApplication.DEBUG) {
			String message = "updateRecentStickers() time: " + (System.currentTimeMillis() - start) + "ms";
		}
		
		Intent intent = new Intent();
		intent.setAction("com.ixvaza.android.ACTION_RECENT_STICKERS_MODIFIED");
		
		appContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Returns the sticker set name from a "sticker://setName/sticker" string, or null if it has another form.
	 */
	public static String parseStickerSetFromUri(String intentUriString) {
		if (intentUriString != null && intentUriString.startsWith("sticker://")) {
			String uriPart = intentUriString.substring(10, intentUriString.length());
			String[] split = uriPart.split("/");
			if (split.length == 2) {
				return split[0];
			}
		}
		return null;
	}
	
}
