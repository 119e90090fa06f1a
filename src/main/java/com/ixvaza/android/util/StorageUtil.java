package com.ixvaza.android.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.image.BitmapLoader;
import com.ixvaza.android.stickers.StickerStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StorageUtil {
	
	/**
	 * Returns the new file path with an updated extension.
	 * 
	 * @param filePath The character sequence from which to replace the file extension.
	 * @param newExt The new extension.
	 * @return The new file path with an updated extension.
	 */
	public static String replaceExtension(String filePath, String newExt) {
		String ext = getExtension(filePath);
		// Comparison ignores case, so "photo.JPG" with "jpg" is returned unchanged.
		if (!ext.equalsIgnoreCase(newExt)) {
			StringBuilder sb = new StringBuilder();
			// Keeps everything up to and including the dot; with no extension the whole path is
			// kept and a dot is added, e.g. "a/b" with "jpg" gives "a/b.jpg".
			sb.append(filePath.substring(0, filePath.length() - ext.length()));
			if (!sb.toString().endsWith(".")) {
				sb.append(".");
			}
			sb.append(newExt);
			filePath = sb.toString();
		}
		return filePath;
	}

	/**
	 * <p>Splits a sticker URI of the format <code>sticker://&lt;sticker set id&gt;/&lt;sticker id&gt;</code>
	 * into an array of two elements: <code>[&lt;sticker set id&gt;, &lt;sticker id&gt;]</code>.
	 * The array is returned only if the sticker file is not present in the sticker set storage.</p>
	 * 
	 * <p>Executes disk operations.</p>
	 * 
	 * @param c
	 * @param stickerUri A sticker URI to check.
	 * @return An array of the sticker set id and sticker id, if the URI has a valid format and
	 * the sticker file is missing. <code>null</code> if the URI is invalid, the sticker storage
	 * is unavailable or the sticker file exists.
	 */
	public static String[] parseStickerUri(Context c, String stickerUri) {
		
		if (stickerUri == null || !stickerUri.startsWith("sticker://")) {
			return null;
		}
		
		String identifiers = stickerUri.substring(10, stickerUri.length());
		
		String[] res = identifiers.split("/");
		
		// Anything other than exactly set id and sticker id is rejected, including an empty id
		// such as "abc/", which split drops.
		if (res.length != 2) {
			return null;
		}
		
		File stickerDir = StorageUtil.getStickerSetStorageLocation(c);
		if (stickerDir == null) {
			return null;
		}
		
		// Check whether the sticker file exists
		File stickerFile = new File(stickerDir, identifiers);
		
		if (DalApplication.DEBUG) {
			String debugMessage = "checkStickerUri() - stickerFile: " + stickerFile;
		}
		
		// Returns the identifiers only when the file is missing, so a non-null result means the
		// sticker still has to be fetched.
		if (!stickerFile.isFile()) {
			return res;
		}
		
		return null;
	}
	
	/**
	 * Creates a fingerprinted file name in the format fm_yyyyMMdd_HHmmss_SSS.m4a
	 * @return The generated file name.
	 */
	public static String createAudioFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("'fm_'yyyyMMdd_HHmmss_SSS'.m4a'", Locale.US);
		return sdf.format(new Date());
	}
	
	public static String createFileNameWithId(String sourcePath, long messageId) {
		String ext = getExtension(sourcePath);
		// The extension is quoted so SimpleDateFormat treats its letters as literal text rather
		// than pattern letters.
		ext = ext.length() > 0 ? "'." + ext + "'" : "";
		// The message id lies inside the quoted prefix so its digits are not read as pattern
		// characters.
		SimpleDateFormat sdf = new SimpleDateFormat("'fm_" + messageId + "_'yyyyMMdd_HHmmss_SSS" + ext, Locale.US);
		return sdf.format(new Date());
	}
	
	/**
	 * Creates a fingerprinted file name in the format fm_yyyyMMdd_HHmmss_SSS.jpg
	 */
	public static String createImageFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("'fm_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US);
		return sdf.format(new Date());
	}

	/**
	 * Creates a fingerprinted thumbnail file name in the format thumb_&lt;messageId&gt;_yyyyMMdd_HHmmss_SSS.jpg
	 */
	public static String createThumbnailFileName(long messageId) {
		SimpleDateFormat sdf = new SimpleDateFormat("'thumb_" + messageId + "_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US);
		return sdf.format(new Date());
	}

	/**
	 * Creates a fingerprinted file name in the format fm_yyyyMMdd_HHmmss_SSS.mp4
	 */
	public static String createVideoFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("'fm_'yyyyMMdd_HHmmss_SSS'.mp4'", Locale.US);
		return sdf.format(new Date());
	}
	
	public static boolean deleteMessageFile(Context c, String filePath) {
		boolean res = false;
		if (filePath != null) {
			ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(c);
			int msgCount = chatDb.countMessagesForFile(filePath);
			if (DalApplication.DEBUG) {
				String debugMessage = msgCount + " message(s) reference file: " + filePath;
			}
			// The file is deleted only when no stored message references it; if messages still do,
			// it is kept and false is returned.
			if (msgCount == 0) {
				File messageFile = new File(filePath);
				res = messageFile.delete();
			}
			if (DalApplication.DEBUG) {
				String debugMessage = "Message file" + (res ? " " : " not ") + "deleted. " + filePath;
			}
		}
		return res;
	}

	/**
	 * Deletes the files of a sticker set from the device. The steps are:
	 * <ol>
	 *   <li>All of the files in the sticker set directory, except the set icons.</li>
	 *   <li>Mark the sticker set as not downloaded in the local sticker sets DB table.</li>
	 *   <li>Mark the sticker set as not owned in the local sticker sets DB table.</li>
	 *   <li>Clear the list of recently used sticker set IDs.
	 * </ol>
	 * The DB steps are only done if nothing had to be deleted or at least one file was deleted.
	 * A broadcast with the result is sent at the end.
	 * 
	 * <p>Executes disk operations.</p>
	 * 
	 * @param c
	 * @param setId The sticker set identifier/name.
	 * @param userid The id of the user from which to delete the sticker set. 
	 */
	public static void deleteStickerSet(Context c, String setId, String userid) {
		long t1 = System.currentTimeMillis();
		// Get the full, unsorted list of files in the sticker set directory
		File[] files = StorageUtil.getStickerSetMemberFiles(c, setId, false, false);
		boolean res = true;
		int totalFiles = 0;
		int deleted = 0;
		if (files != null) {
			for (int i = 0 ; i < files.length; i++) {
				// The set icons are kept
				if (!files[i].getName().equals("icon_normal.png") && !files[i].getName().equals("icon_selected.png")) {
					if (files[i].delete()) {
						deleted++;
					}
					totalFiles++;
				}
			}
		}
		// Database state is changed only when the directory had nothing deletable or at least one
		// deletion succeeded; if every delete failed, the set stays marked as downloaded and owned
		// and the broadcast reports false.
		if (totalFiles == 0 || deleted > 0) {
			// Update the sticker sets table in the local DB to mark sticker set as not downloaded
			StickerStore.setDownloaded(c, setId, false);
			// Mark the sticker set as not owned by the user
			StickerStore.setOwned(c, userid, setId, false);
			// Clear the cache of recently used sticker set ID
			StickerStore.clearRecentCache();
		} else {
			res = false;
		}
		if (DalApplication.DEBUG) {
			String debugMessage = "deleteStickerSet() - sticker set:     " + setId;
		}
		if (DalApplication.DEBUG) {
			String debugMessage = "deleteStickerSet() - file count:      " + (files == null ? "none" : files.length);
		}
		if (DalApplication.DEBUG) {
			String debugMessage = "deleteStickerSet() - files to delete: " + totalFiles;
		}
		if (DalApplication.DEBUG) {
			String debugMessage = "deleteStickerSet() - files deleted:   " + deleted;
		}
		long t2 = System.currentTimeMillis();
		if (DalApplication.DEBUG) {
			String debugMessage = "deleteStickerSet() - time:            " + (t2-t1) + "ms";
		}
		Intent intent = new Intent();
		intent.setAction("com.ixvaza.android.ACTION_STICKER_SET_DELETED");
		intent.putExtra("sticker_set", setId);
		intent.putExtra("deletion_result", res);
		c.sendBroadcast(intent);
	}
	
	/** Debug method used to copy the chat DB from internal application storage to external storage. */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void backupChatDatabase(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(c);
            String fileName = chatDb.getDatabaseName();

            if (DalApplication.DEBUG) {
                String debugMessage = "Chat DB name: " + fileName;
            }

            try {
                File extDir = Environment.getExternalStorageDirectory();
                if (DalApplication.DEBUG) {
                    String debugMessage = "External storage directory: " + extDir;
                }

                File intDir = Environment.getDataDirectory();
                if (DalApplication.DEBUG) {
                    String debugMessage = "Data directory: " + intDir;
                }

                // The copy runs only when external storage is writable; streams are not closed if
                // transferFrom throws.
                if (extDir.canWrite()) {
                    // Hardcoded path of the app's database directory
                    String path = "" + intDir.getPath() + "//data//com.ixvaza.android//databases//";

                    File currentDB = new File(path, fileName);
                    if (DalApplication.DEBUG) {
                        String debugMessage = "Current chat DB: " + currentDB;
                    }

                    if (DalApplication.DEBUG) {
                        String debugMessage = "Current chat DB exists: " + currentDB.exists();
                    }

                    File backupDB = new File(extDir, fileName);

                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    Toast.makeText(c, "Chat DB backup successful.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(c, "Chat DB backup failed. Can't write to external storage directory. Check permission.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(c, "Chat DB backup failed. Exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(c, "Chat DB backup only available on API 14 and higher.", Toast.LENGTH_SHORT).show();
        }
    }

	public static void deleteAttachmentFiles(Context c, List<Pair<String,String>> attachments) {
		if (attachments != null) {
			for (Pair<String,String> pair : attachments) {
				// Thumbnail
				BitmapLoader.deleteThumbnail(pair.first);
				// Message files in private internal or external storage
				if (StorageUtil.isInPrivateInternalStorage(c, pair.second) || StorageUtil.isInPrivateExternalStorage(c, pair.second)) {
					deleteMessageFile(c, pair.second);
				}
			}
		}
	}
	
	private static String describeFiles(File[] files) {
		if (files == null) {
			return "none";
		} else {
			String msg = files.length + " files\n";
			for (File file : files) {
				msg += file + "\n";
			}
			return msg;
		}
	}
	
	public static String getExtension(String path) {
		String extension = "";
		int i = path.lastIndexOf('.');
		int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// A dot before the last path separator belongs to a directory name, so "dir.x/file" has no
		// extension; a trailing dot gives an empty extension.
		if (i > p) {
			extension = path.substring(i+1);
		}
		return extension;
	}
	
	/**
	 * <p>Returns external or internal storage for retrieved media files. If external storage is
	 * writable and the write permission is granted, the public media storage directories are used;
	 * otherwise the private app storage is used.</p>
	 * 
	 * <p>NOTE: This method executes disk operations. It should only be called from a
	 * handler or asynchronous task.</p>
	 * 
	 * @param c
	 * @param mediaType The media type: "image", "video", "audio" or any other value for generic files.
	 * @return The storage directory, or <code>null</code> if it can't be created.
	 */
	public static File getMediaStorageLocation(Context c, String mediaType) {
		File fileDir = null;
		// For testing purposes
		String msg = null;
		// Typing "debug-internal" in the message field of DalChatActivity forces the internal
		// storage branch.
		if (c instanceof DalChatActivity) {
			Activity a = (Activity) c;
			EditText et = (EditText) a.findViewById(R.id.msgEditText);
			msg = et.getText().toString();
		}
		// We can read and write the media storage location only if the permission is available
		if (isExternalStorageWritable() && !"debug-internal".equals(msg)) {
			// Without the write permission, app-specific external directories are used, which need
			// no permission.
			if (PermissionUtil.isPermissionGranted(c, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Custom directories within the public subdirectories for pictures, videos and downloads
		        if ("image".equals(mediaType)) {
					fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Acmechat Images");
		    	} else if ("video".equals(mediaType)) {
					fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Acmechat Video");
		    	} else if ("audio".equals(mediaType)) {
					fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Acmechat Audio");
		    	} else {
					fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Acmechat");
		    	}
			} else {
		        if ("image".equals(mediaType)) {
		        	File[] dirs = ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_PICTURES);
					// Only the first external files directory, the primary volume, is used.
					if (dirs.length > 0) {
						fileDir = dirs[0];
					}
		    	} else if ("video".equals(mediaType)) {
					File[] dirs = ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_MOVIES);
					if (dirs.length > 0) {
						fileDir = dirs[0];
					}
		    	} else if ("audio".equals(mediaType)) {
					File[] dirs = ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_DOWNLOADS);
					if (dirs.length > 0) {
						fileDir = dirs[0];
					}
		    	} else {
					File[] dirs = ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_DOWNLOADS);
					if (dirs.length > 0) {
						fileDir = dirs[0];
					}
		    	}
			}
		}
		// If there is no way to currently read/write the external storage, fall back to this app's internal storage
		if (fileDir == null) {
			fileDir = new File(c.getFilesDir(), "media");
		}
		
		if (DalApplication.DEBUG) {
			String debugMessage = "getMediaStorageLocation() directory: " + fileDir;
		}
		
		if (fileDir != null) {
			fileDir.mkdirs();
			// Returns null when the directory neither existed nor could be created.
			if (!fileDir.isDirectory()) {
				return null;
			}
		}
		
		return fileDir;
	}
	
	/**
	 * NOTE: Executes disk operations.
	 * @param c
	 * @param setId The sticker set ID.
	 * @param emoticonsOnly If <code>true</code>, will return only sticker set member files that are
	 * stickers. If <code>false</code>, all files will be returned.
	 * @param sortByFilename If <code>true</code>, results will be sorted by file name.
	 * @return Files in the sticker set directory, according to the conditions specified by parameters.
	 * Will return <code>null</code> if an error occurs.
	 */
	public static File[] getStickerSetMemberFiles(Context c, String setId, boolean emoticonsOnly, boolean sortByFilename) {
		long t1 = System.currentTimeMillis();
		File memberFiles[] = null;
		File dir = getStickerSetStorageLocation(c);
		if (dir != null) {
			File setDir = new File(dir, setId);
			if (setDir.isDirectory()) {
				memberFiles = setDir.listFiles();
				// An empty or unreadable directory skips filtering, so null or an empty array is
				// returned as listed.
				if (memberFiles != null && memberFiles.length > 0) {
					if (emoticonsOnly) {
						memberFiles = filterStickerFiles(memberFiles, true).toArray(new File[0]);
					}
				}
				if (memberFiles != null && sortByFilename) {
					Arrays.sort(memberFiles);
				}
			}
		}
		long t2 = System.currentTimeMillis();
		if (DalApplication.DEBUG) {
			String debugMessage = "getStickerSetMemberFiles() - time: " + (t2-t1);
		}
		if (DalApplication.DEBUG) {
			String debugMessage = "getStickerSetMemberFiles() - sticker set " + setId + (emoticonsOnly ? " (stickers only)" : "") + " - " + describeFiles(memberFiles);
		}
		return memberFiles;
	}
	
	/**
	 * <p>Returns the external or internal storage directory for downloaded sticker sets.</p>
	 * 
	 * <p>NOTE: This method executes disk operations.</p>
	 * 
	 * @param c
	 * @return The storage location, or <code>null</code> if an error occurs.
	 */
	public static File getStickerSetStorageLocation(Context c) {
		File rootDir = null;
		if (isExternalStorageWritable()) {
			// Sticker sets are stored in private external storage, which needs no permission
			File[] dirs = ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_PICTURES);
			if (dirs.length > 0) {
				rootDir = dirs[0];
			}
		}
		// Verify that it's readable and writable
		if (rootDir == null || !(rootDir.canRead() && rootDir.canWrite())) {
			if (DalApplication.DEBUG) {
				String debugMessage = "getStickerSetStorageLocation() can't use private external storage. Readable: " + (rootDir == null ? "N/A" : rootDir.canRead()) + ", Writable: " + (rootDir == null ? "N/A" : rootDir.canWrite()) + ", Directory: " + rootDir;
			}
			// Use internal storage
			rootDir = c.getFilesDir();
		}
		if (rootDir != null) {
			rootDir = new File(rootDir, "sticker_sets");
			// Creation result is ignored; isDirectory below decides whether the location is
			// usable.
			rootDir.mkdirs();
			if (rootDir.isDirectory()) {
				if (DalApplication.DEBUG) {
					String debugMessage = "getStickerSetStorageLocation() using sticker set directory: " + rootDir;
				}
				return rootDir;
			}
		}
		if (DalApplication.DEBUG) {
			String debugMessage = "getStickerSetStorageLocation() invalid sticker set directory: " + rootDir;
		}
		return null;
	}
	
	/** Debug method used to copy the chat DB from external storage to internal application storage. */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void importChatDatabase(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(c);
			String fileName = chatDb.getDatabaseName();
			
			if (DalApplication.DEBUG) {
				String debugMessage = "Chat DB name: " + fileName;
			}
			
			try {
				File extDir = Environment.getExternalStorageDirectory();
				if (DalApplication.DEBUG) {
					String debugMessage = "External storage directory: " + extDir;
				}
				
				File intDir = Environment.getDataDirectory();
				if (DalApplication.DEBUG) {
					String debugMessage = "Data directory: " + intDir;
				}
	
				// Overwrites the live database file with the external copy.
				if (extDir.canRead()) {
					// Hardcoded path of the app's database directory
					String path = "" + intDir.getPath() + "//data//com.ixvaza.android//databases//";
					
					File currentDB = new File(path, fileName);
					if (DalApplication.DEBUG) {
						String debugMessage = "Current chat DB: " + currentDB;
					}
					
					if (DalApplication.DEBUG) {
						String debugMessage = "Current chat DB exists: " + currentDB.exists();
					}
					
					File restoreDB = new File(extDir, fileName);
					
					FileChannel src = new FileInputStream(restoreDB).getChannel();
					FileChannel dst = new FileOutputStream(currentDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					
					Toast.makeText(c, "Chat DB import successful.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(c, "Chat DB import failed. Can't read from external storage directory. Check permission.", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(c, "Chat DB import failed. Exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(c, "Chat DB import only available on API 14 and higher.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * <p>Returns whether external storage is currently mounted or not.
	 * 
	 * <p>NOTE: Executes disk operations.</p>
	 * 
	 * @return <code>true</code> if the external storage is currently mounted.
	 */
	public static boolean isExternalStorageWritable() {
		boolean res = false;
		String state = Environment.getExternalStorageState();
		if (DalApplication.DEBUG) {
			String debugMessage = "isExternalStorageWritable() - Environment.getExternalStorageState() => " + state;
		}
		
	    // Only the MEDIA_MOUNTED state counts as writable; read-only mounts return false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	res = true;
	    }
		
		return res;
	}

	/**
	 * <p>Returns whether the given file path is located in private external storage or not.
	 * This method does not do any file operation beyond path comparison.</p>
	 * 
	 * @param c
	 * @param path The file path to check.
	 * @return <code>true</code> if the given file path is located in private external storage.
	 */
	public static boolean isInPrivateExternalStorage(Context c, String path) {
		// Assumes getExternalFilesDir(null) returns a directory; the path check is a plain prefix
		// match.
		boolean res = path != null && path.startsWith(c.getExternalFilesDir(null).getPath());
		if (DalApplication.DEBUG) {
			String debugMessage = "File is " + (res ? "" : "not ") + "in private external storage. " + path;
		}
		return res;
	}
	
	/**
	 * <p>Returns whether the given file path is located in the private internal storage or not.
	 * This method does not do any file operation beyond path comparison.</p>
	 * 
	 * @param c
	 * @param path The file path to check.
	 * @return <code>true</code> if the file path is located in the private internal storage.
	 */
	public static boolean isInPrivateInternalStorage(Context c, String path) {
		// Plain prefix match against the internal files directory.
		boolean res = path != null && path.startsWith(c.getFilesDir().getPath());
		if (DalApplication.DEBUG) {
			String debugMessage = "File is " + (res ? "" : "not ") + "in private internal storage. " + path;
		}
		return res;
	}

	/**
	 * @param dir
	 * @return The total number of files and bytes.
	 */
	private static Pair<Integer,Integer> countFilesAndBytes(File dir, String indent) {
		int files = 0;
		// Byte totals are held in an int and overflow past about 2 GB.
		int size = 0;
		if (dir == null || !dir.canRead()) {
			if (DalApplication.DEBUG) {
				String debugMessage = "Can't read directory " + dir;
			}
		} else {
			File[] listFiles = dir.listFiles();
			if (listFiles != null) {
				if (DalApplication.DEBUG) {
					String debugMessage = indent + "Directory: " + dir.getPath();
				}
				for (int i=0; i<listFiles.length; i++) {
					if (listFiles[i].isDirectory()) {
						// Recurses into subdirectories, adding two spaces of indent per level.
						Pair<Integer,Integer> pair = countFilesAndBytes(listFiles[i], indent + "  ");
						files += pair.first;
						size += pair.second;
					} else {
						if (DalApplication.DEBUG) {
							String debugMessage = indent + "  File: " + listFiles[i].getName() + " | Size: " + listFiles[i].length();
						}
						files++;
						size += listFiles[i].length();
					}
				}
				if (DalApplication.DEBUG) {
					String debugMessage = indent + files + " files. Total bytes: " + size;
				}
			}
		}
		return new Pair<>(files, size);
	}
	
	public static void logStorageUsage(Context c) {
	    // Default device internal storage
		countFilesAndBytes(c.getFilesDir(), "");
		
		// Private external storage
        if (ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_PICTURES).length > 0) {
            countFilesAndBytes(ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_PICTURES)[0], "");
        }
        if (ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_MOVIES).length > 0) {
            countFilesAndBytes(ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_MOVIES)[0], "");
        }
        if (ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_DOWNLOADS).length > 0) {
            countFilesAndBytes(ContextCompat.getExternalFilesDirs(c, Environment.DIRECTORY_DOWNLOADS)[0], "");
        }
		
		// Public directories where we store multimedia and recordings
		countFilesAndBytes(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        countFilesAndBytes(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "");
		countFilesAndBytes(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
		
		// Current location
		StorageUtil.getMediaStorageLocation(c, "image");
	}
	
	/** 
	 * <p>Restores missing chat message thumbnails in a background thread and shows
	 * the number of restored thumbnails in a toast when done.</p>
	 * 
	 * <p>NOTE: This method executes disk operations.</p>
	 * 
	 * @param c
	 */
	public static void restoreMissingThumbnails(final Context c) {
		// Notify user of progress
		Toast.makeText(c, "Checking for missing chat thumbnails.", Toast.LENGTH_SHORT).show();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(c);
				// Runs on the background thread, off the UI thread.
				int processed = chatDb.checkAndRepairThumbnails(c);
				Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						Toast.makeText(c, msg.what + " chat thumbnails restored.", Toast.LENGTH_LONG).show();
					}
				};
				// The restored count travels in msg.what so the toast is shown on the main thread.
				handler.sendMessage(Message.obtain(handler, processed, null));
			}
		});
		t.start();
	}
	
    private static List<File> filterStickerFiles(File[] files, boolean emoticonsOnly) {
    	List<File> matches = new ArrayList<File>();
    	for (int i = 0; i < files.length; i++) {
    		if (emoticonsOnly) {
    			// Sticker files are recognised by their name prefix
    			if (files[i].getName().startsWith("s")) {
        			matches.add(files[i]);
    			}
    		} else {
    			matches.add(files[i]);
    		}
    	}
		return matches;
    }
    
}
