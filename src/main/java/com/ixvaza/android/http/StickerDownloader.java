package com.ixvaza.android.http;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.ServerError;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;

/**
 * Helper class providing static methods for downloading/uploading 
 * stickers and sticker packs from/to the server. 
 * 
 */
public class StickerDownloader {

	/* private constants */
	
	/**
	 * Tag used for logging.
	 */
	private static final String LOG_TAG = "a";
	
	
	
	/* public methods */
	
	
	
	/**
	 * Builds a sticker URL ready to be used to download
	 * a sticker from the server.
	 * 
	 * @param set the set containing the desired sticker
	 * @param sticker the name of the desired sticker
	 * @return the sticker URL or <code>null</code> if sticker URL 
	 * could not be constructed (if <code>set</code> or <code>sticker</code> 
	 * are <code>null</code> or empty, or in case of encoding 
	 * error - shouldn't typically occur)
	 */
	static public String buildStickerUrl(String set, String sticker) {
		String url = null;
		
		// check set and sticker parameters
		if (!TextUtils.isEmpty(set) && !TextUtils.isEmpty(sticker)) {
			
			// URL encode set name
			try {
				// Both names are encoded, so characters such as & or = in a sticker name cannot
				// break the query string. The URL points at the same endpoint that performQuery
				// POSTs to.
				url = System.getProperty("ixvaza.sticker.url", "https://www.sticker-service.example/mobilequery/") + 
						DalWebQuery.QUERY_STICKER + 
						"?set=" + URLEncoder.encode(set, "UTF-8") + 
						"&sticker=" + URLEncoder.encode(sticker, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "" + e);
			}
		}
		
		// done
		return(url);
	}
	
	

	/**
	 * Queries the server to find out the new version of a particular 
	 * sticker saving it to disk.
	 * 
	 * @param appDir the absolute path of the directory where stickers 
	 * are located
	 * @param u the username
	 * @param p the password
	 * @param set the set containing the desired sticker (the set 
	 * name is always required, even though the method might 
	 * actually be used to download a set, not an individual 
	 * sticker)
	 * @param sticker the name of the sticker to download or
	 * <code>null</code> to download the whole set
	 * @return the query result
	 */
	static public QueryResult query (File appDir, String u, String p, 
			String set, String sticker) {

		return(queryWithRetries(appDir, u, p, set, sticker, null));
	}
	
	
	
	/**
	 * Queries the server to find out the new version of a particular 
	 * sticker saving it to disk only if the specified sticker doesn't 
	 * exist locally.
	 * 
	 * @param appDir the absolute path of the directory where stickers 
	 * are located
	 * @param u the username
	 * @param p the password
	 * @param set the set containing the desired sticker (the set 
	 * name is always required, even though the method might 
	 * actually be used to download a set, not an individual 
	 * sticker)
	 * @param sticker the name of the sticker to download or
	 * <code>null</code> to download the whole set
	 * @return the query result or <code>null</code> if sticker 
	 * exists locally
	 */
	static public QueryResult queryIfMissing (File appDir, String u, String p, 
			String set, String sticker) {

		QueryResult result = null;
		
		// check if sticker needs to be downloaded
		if (!(new File(appDir,  set + File.separator + sticker)).isFile()) {
			// sticker doesn't exist on disk so download it
			
			// query for resource 
			result = StickerDownloader.query(appDir, u, p, set, sticker);
		}
		
		return(result);
	}


	
	/**
	 * Queries the server to find out the new version of a sticker 
	 * set in a particular locale saving it to disk.
	 * 
	 * @param appDir the absolute path of the directory where stickers 
	 * are located
	 * @param u the username
	 * @param p the password
	 * @param set the set to download
	 * @param locale the locale for the specified set 
	 * @return the query result
	 */
	static public QueryResult queryWithLocale (File appDir, String u, 
			String p, String set, String locale) {

		return(queryWithRetries(appDir, u, p, set, null, locale));
	}


	
	/**
	 * Downloads a file from a URL saving it to a specified file.
	 * <p>
	 * 
	 * If the download fails, it is retried once after a pause 
	 * of 500ms.
	 * 
	 * @param f the string representation of the file URL to 
	 * download
	 * @param out the file to save the downloaded file to (does 
	 * not need to exist yet)
	 * @return <code>0</code> if the file was downloaded, a 
	 * negative error code otherwise
	 */
	static public int downloadFile(String f, File out) {
		
		// attempt to download file
		int rv = doDownload(f, out);

		// do we need to retry?
		if (rv < -1) {
			
			// first wait 500ms and attempt to download file again
			try {Thread.sleep(500);} catch (InterruptedException e) {}
			rv = doDownload(f, out);
		}
		
		// done
		return(rv);
	}
	
	

	
	/* private methods */

	
	
	/**
	 * Downloads a file from a URL saving it to a specified file.
	 * 
	 * @param f the string representation of the file URL to
	 * download 
	 * @param out the file to save the downloaded file to (does 
	 * not need to exist yet) 
	 * @return <code>0</code> if the file was downloaded, 
	 * <code>-5</code> if there was no file to download, 
	 * <code>-2</code>, <code>-3</code> or <code>-4</code> in case 
	 * of error
	 */
	static private int doDownload(String f, File out) {
		
		// declare local variables
		int result;
		HttpURLConnection conn = null;
		
		// for debug only 
		long start = System.currentTimeMillis();
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, "Beginning download of " + f + " to " + out);
		
		// download the file
		InputStream in =  null;
		try {
			// prepare connection
			conn = (HttpURLConnection) new URL(f).openConnection();
			// Automatic redirects are only followed within the same protocol, so an https to http
			// redirect comes back as a 3xx code and gives -5.
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			
			// download file
			int serverResponseCode = conn.getResponseCode();
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "File download response code: " + 
						serverResponseCode);
			
			// for debug only
			logHeaders(conn);
			
			// check response code
			if (serverResponseCode == 200) {
				// ok, download
				
				// save file
				in = conn.getInputStream();
				BufferedInputStream bin = new BufferedInputStream(in, 8096);
				// If a read or write fails, fos is never closed, and the partially written file
				// stays at out.
				FileOutputStream fos = new FileOutputStream(out);
				byte[] buf = new byte[8096];
				int count;
				while ((count = bin.read(buf)) != -1) 
					fos.write(buf, 0, count);
				fos.flush();
				fos.close();
			
				// for debug only 
				if (DalApplication.DEBUG) 
					Log.d(LOG_TAG, "Successfully downloaded " + f + 
							" to " + out + " Time: " +
							(System.currentTimeMillis() - start));
				
				// done 
				result = 0;
			}
			else {
				// no data
				if (DalApplication.DEBUG) 
					Log.d(LOG_TAG, "No file to download. Response code: " 
							+ serverResponseCode);
				// Any non-200 status maps to -5, although a 404 usually surfaces as a
				// FileNotFoundException from getInputStream instead. Here getResponseCode returns
				// the 404 directly.
				result = -5;
			}
		}
		catch (MalformedURLException e) {
			// shouldn't normally happen
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "" + e.getMessage());
			result = -2;
		}
		catch (FileNotFoundException e) {
			// As HttpUrlConnection opens a FileNotFoundException 
			//  on 404 we will also get here
			
			if (DalApplication.DEBUG) {
				Log.d(LOG_TAG, "" + e.getMessage());
			}
			result = -3;
		}
		catch (IOException e) {
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "" + e.getMessage());
			result = -4;
		}
		finally {
			// clean up
			if (in != null) {try{in.close();}catch(IOException e){}}
			if (conn != null) {try{conn.disconnect();}catch(Exception e){}}
		}
		
		// done
		return(result);
	}

	
	
	/**
	 * Logs all HTTP headers for debugging purposes.
	 * 
	 * @param conn the URL connection to log all headers for
	 */
	static public void logHeaders(HttpURLConnection conn) {
		
		// check connection
		Map<String, List<String>> headers = conn.getHeaderFields();
		if (headers != null) {
			
			// loop through all headers
			for (String key : headers.keySet()) {
				if (DalApplication.DEBUG) 
					Log.d(LOG_TAG, "Key: " + key + "  Value: " + headers.get(key));
			}
		}
	}
	
	
	
	/**
	 * Saves a sticker so that the specified stream does 
	 * not need to be closed or reset by the caller.
	 *
	 * @param qr the query result that will have its data set to a 
	 * message describing the status of the operation
	 * @param in the input stream associated with the sticker to 
	 * be saved
	 * @param sDir the directory where the sticker should be saved 
	 * @param sticker the name of the sticker to be saved with 
	 * potential subdirectories
	 */
	static private void saveSticker (QueryResult qr, InputStream in, 
			File sDir, String sticker) {
		
		// find actual file name
		File file = new File(sDir, sticker);
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, "file: " + file);
		
		// check to make sure the sticker name doesn't try 
		//  to leave the sticker directory
		try {
			// An empty path resolves to the working directory. The trailing separator on the base
			// path stops a sibling directory that shares the prefix, such as "stickers2" next to
			// "stickers", from passing the check.
			File base = (sDir != null) ? sDir : new File("");
			String canonicalPath = file.getCanonicalPath();
			if ((canonicalPath == null) || 
					!canonicalPath.startsWith(base.getCanonicalPath() + File.separator)) {
				// Save failures still report SUCCESS because the server query itself worked. Only
				// the text in data tells whether the file was written, so callers must check it.
				qr.response = WebQueryResponse.SUCCESS;
				qr.data = "Can't save sticker (sticker path is outside of sticker directory).";
				return;
			}
		}
		catch (IOException e) {
			qr.response = WebQueryResponse.SUCCESS;
			qr.data = "Can't save sticker (sticker path can't be resolved).";
			return;
		}
		
		// check to see if parent directories needs to be created
		File parent = file.getParentFile();
		// getParentFile() is non-null here because the canonical path check above guarantees the
		// file lies below the base directory.
		if (!parent.isDirectory()) {
			
			if (!parent.mkdirs()) {
			
				// directory can't be created
				qr.response = WebQueryResponse.SUCCESS;
				qr.data = "Can't save sticker (directory can't be created).";
				return;
			}
		}
		
		// create streams
		BufferedInputStream bin = new BufferedInputStream(in, 8096);
		FileOutputStream fos = null;
		
		// read sticker
		try {try {
			
			// create file output stream
			fos = new FileOutputStream(file);
			
			// read data
			byte[] data = new byte[8096];
			int count;
			while ((count = bin.read(data)) != -1) 
				fos.write(data, 0, count);
			fos.flush();
			
			// update query result for a successful save
			qr.response = WebQueryResponse.SUCCESS;
			qr.data = "Successfully downloaded and saved sticker.";
		}
		catch (FileNotFoundException e) {
			// error opening the sticker file
			qr.response = WebQueryResponse.SUCCESS;
			qr.data = "Can't save sticker (sticker file can not be opened for writing).";
			return;
		}
		catch (IOException e) {
			// error reading or writing the sticker
			qr.response = WebQueryResponse.SUCCESS;
			qr.data = "Can't save sticker (error reading/writing sticker).";
			return;
		}
		} finally {
			// clean up
			if (fos != null) try {fos.close();} catch (IOException e) {} 
		}
	}
	

	
	/**
	 * Saves a sticker set so that the specified stream does 
	 * not need to be closed or reset by the caller.
	 * 
	 * @param qr the query result that will have its data set to a 
	 * message describing the status of the operation
	 * @param in the input stream associated with the set to be 
	 * saved 
	 * @param sDir the directory where the set should be saved 
	 * @exception IOException if an I/O error occurs while reading 
	 * <code>in</code>
	 */
	@SuppressLint("NewApi")
	static private void saveStickerSet (QueryResult qr, InputStream in, 
			File sDir) throws IOException {

		// do we have a sticker directory
		if (sDir == null) {
			// no sticker directory!
			qr.response = WebQueryResponse.SUCCESS;
			qr.data = "Can't save sticker set (sticker directory not specified).";
			return;
		}
		
		// create Zip input stream
		BufferedInputStream bIn = new BufferedInputStream(in, 8096);
		ZipInputStream zis = new ZipInputStream(bIn);
		byte[] buf = new byte[8096];
		
		// loop through all entries in zip
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null) {
			File file;
			
			// test zip entry
			String zipEntryName = ze.getName();
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "Zip entry name: " + 
						zipEntryName + "  Size: " + ze.getSize());
			
			// ignore directories (they are not needed since 
			//  files are extracted with a full path, they 
			//  will be created automatically)
			if (ze.isDirectory()) {
				zis.closeEntry();
				continue;
			}
			
			// open file output streams for ze name
			file = new File(sDir, zipEntryName);
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "file: " + file);
			
			// check to make sure the zip entry doesn't try 
			//  to leave the sticker directory
			String canonicalPath = file.getCanonicalPath();
			// Each entry is checked separately. A name like "../x" resolves outside sDir and
			// aborts the whole extraction, leaving any entries already written on disk.
			if ((canonicalPath == null) || 
					!canonicalPath.startsWith(sDir.getCanonicalPath() + File.separator)) {
				qr.response = WebQueryResponse.SUCCESS;
				qr.data = "Can't save sticker set (zip entry tried to traverse " +
						"outside of sticker " +
						"directory).";
				// Breaking out of the loop still reaches zis.close(). Because qr.data has been
				// set, the success message below is skipped.
				break;
			}
			
			// check to see if parent directories needs 
			//  to be created
			File parent = file.getParentFile();
			if (!parent.isDirectory()) {
				
				if (!parent.mkdirs()) {
				
					// directory can't be created
					qr.response = WebQueryResponse.SUCCESS;
					qr.data = "Can't save sticker set (directory can't be created).";
					break;
				}
			}
			
			// check to make sure there is enough space available
			//  on data partition (this check is only performed  
			//  on Android VERSION 2.3 and up)
			if (Build.VERSION.SDK_INT >= 9) {
				
				if (DalApplication.DEBUG) 
					Log.d(LOG_TAG, "Usable free bytes on partition: " + 
							parent.getUsableSpace());

				// getSize() returns -1 when the entry size is not stored in the zip header, so
				// this check passes for such entries no matter how much space is free.
				if (parent.getUsableSpace() < ze.getSize()) {
					// not enough space!
					qr.response = WebQueryResponse.SUCCESS;
					qr.data = "Can't save sticker set (not enough space).";
					break;
				}
			}
			
			// create output stream
			FileOutputStream zout = null;
			
			// unzip entry
			try {try {
				
				// create file output stream
				zout = new FileOutputStream(file);

				// read data and extract zip entry
				int count;
				// zis.read() returns -1 at the end of the current entry, not at the end of the
				// archive, so each output file gets exactly one entry's bytes.
				while ((count = zis.read(buf)) != -1) 
					zout.write(buf, 0, count);
				zout.flush();
			}
			catch (FileNotFoundException e) {
				// error saving zip file entry
				qr.response = WebQueryResponse.SUCCESS;
				qr.data = "Can't save sticker set (sticker file can not be " +
						"opened for writing).";
				break;
			}
			catch (IOException e) {
				// error saving zip file entry
				qr.response = WebQueryResponse.SUCCESS;
				qr.data = "Can't save sticker set (error reading/writing " +
						"sticker).";
				break;
			}
			}finally {
				// close zip output stream
				if (zout != null) try {zout.close();} catch (IOException e) {} 
			}

			// close zip entry
			zis.closeEntry();
		}
		
		// close zip input stream
		zis.close();

		// update query response for a successful save
		if (qr.data == null) {
			qr.response = WebQueryResponse.SUCCESS;
			qr.data = "Successfully downloaded, unpacked and saved sticker set.";
		}
	}
	
	
	
	/**
	 * Checks to see if a specified Web query response is one 
	 * that could merit a retry.
	 * 
	 * @param response the Web query response to check
	 * @return <code>true</code> if a retry could be attempted,
	 * <code>false</code> otherwise
	 */
	static private boolean shouldRetry(WebQueryResponse response) {
		boolean result;
		
		// determine action
		switch (response) {
		
			case SUCCESS:
			// A timeout is deliberately not retried, which avoids spending two more 20s timeouts
			// on an unreachable server. NETWORK_ERROR and the other failures are retried.
			case NETWORK_TIMEOUT_ERROR:
				
				// response that doesn't merit a retry
				result = false;
				break;
				
			default:
				// a retry could be attempted
				result = true;
		}
		
		// done
		return(result);
	}
	
	
	
	/**
	 * Queries the server to obtain updates for a given resource 
	 * and retries (at most twice) if the response merits a retry.
	 * 
	 * @param appDir the absolute path of the directory where stickers 
	 * are located
	 * @param u the username
	 * @param p the password
	 * @param set the set name
	 * @param sticker the resource name
	 * @param locale the locale
	 * @return the query result
	 * @see #performQuery(File, String, String)
	 */
	static private QueryResult queryWithRetries(File appDir, 
			String u, String p, String set, String sticker, String locale) {
		
		QueryResult result;
		
		try {
			
			// build Query parameters
			StringBuilder sb = new StringBuilder();
			DalWebQuery.appendParam("u", u, sb);
			DalWebQuery.appendParam("p", p, sb);
			DalWebQuery.appendParam("set", set, sb);
			DalWebQuery.appendParam("sticker", sticker, sb);
			DalWebQuery.appendParam("locale", locale, sb);
			String queryParam = sb.toString();

			// build sticker file parameter
			String queryFile = null;
			// A whole-set download is selected when the sticker is null or empty. The relative
			// path must match the one queryIfMissing checks on disk.
			if (sticker != null && sticker.length() > 0)
				queryFile = set + File.separator + sticker;
			
			// query the server the first time for updates
			result = performQuery(appDir, queryParam, queryFile);
			WebQueryResponse response = result.response;
			
			// can we retry?
			for (int count = 0; count < 2 && shouldRetry(response); count++) {
				
				// pause before retrying the query for an update
				try {Thread.sleep(500);} catch (InterruptedException e) {}
				
				// query the server for updates again
				result = performQuery(appDir, queryParam, queryFile);
				
				// update response
				response = result.response;
			}
		}
		catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "" + e.getMessage());
			result = new QueryResult();
			result.response = WebQueryResponse.UNEXPECTED_ERROR;
		}
	
		// done
		return(result);
	}
	
	

	/**
	 * Queries the server to obtain updates for a given resource 
	 * and saves the received resource(s).
	 * 
	 * @param appDir the absolute path of the directory where stickers 
	 * are located
	 * @param queryParam the query parameter string (to query for an  
	 * entire resource set simply leave out the resource name 
	 * parameter). NOTE: The parameter string must be UTF-8 
	 * encoded.
	 * @param queryFile the resource filename or <code>null</code> to 
	 * download an entire set
	 * @return the query result
	 */
	@SuppressLint("NewApi")
	static private QueryResult performQuery(File appDir, String queryParam, 
			String queryFile) {
		
		// init and declare local variables
		long start = System.currentTimeMillis();
		// The result starts as UNEXPECTED_ERROR, so any path that never assigns a response reports
		// a failure.
		QueryResult result = new QueryResult();
		result.response = WebQueryResponse.UNEXPECTED_ERROR;
		result.data = null;
		String queryUrl = DalWebQuery.QUERY_STICKER; 
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " parameters: <hidden>");
		
		// open connection and perform query
		HttpURLConnection conn = null;
		InputStream in = null;
        try {try {
        	
        	// open connection
        	URL url = new URL(System.getProperty("ixvaza.sticker.url", "https://www.sticker-service.example/mobilequery/") + 
        			queryUrl);
        	conn = (HttpURLConnection)url.openConnection();

        	// prepare connection
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			// Automatic redirects are turned off so that 301, 302 and 303 responses can be handled
			// below. The follow-up request is a plain GET that does not resend the POSTed
			// parameters.
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			
			// write query parameters
			PrintStream ps = new PrintStream(conn.getOutputStream());
			ps.print(queryParam);
			ps.close();

			// for debug only
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " connection: " + conn);
			
        	// read response
			int serverResponseCode = conn.getResponseCode();
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " response code: " + 
						serverResponseCode);
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " response message: " + 
						conn.getResponseMessage());
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " response time: " + 
						(System.currentTimeMillis() - start));
			
			// for debug only
			logHeaders(conn);

			// are we redirected?
			if (serverResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
					serverResponseCode == HttpURLConnection.HTTP_SEE_OTHER || 
	                serverResponseCode == HttpURLConnection.HTTP_MOVED_PERM)
			{
	             // follow the redirect manually
	             String newUrl = conn.getHeaderField("Location");
	             if ( newUrl != null) {

	                  // Open the new connection again
					  if (DalApplication.DEBUG) 
						Log.d(LOG_TAG, queryUrl + " manually following redirect to: " + newUrl);
	                  // Only a single redirect is followed. If the new location itself redirects,
	                  // its 3xx status falls through to UNEXPECTED_RESPONSE. The first connection
	                  // is replaced here without ever being disconnected.
	                  conn = (HttpURLConnection) new URL(newUrl).openConnection();
	                  conn.setConnectTimeout(20000);
	      			  conn.setReadTimeout(20000);
	      			  conn.setRequestMethod("GET");
	      			  serverResponseCode = conn.getResponseCode();
	  				  if (DalApplication.DEBUG) 
						Log.d(LOG_TAG, queryUrl + " response code: " + 
								serverResponseCode);
	  				  if (DalApplication.DEBUG) 
						Log.d(LOG_TAG, queryUrl + " response message: " + 
								conn.getResponseMessage());
	  				  if (DalApplication.DEBUG) 
						Log.d(LOG_TAG, queryUrl + " response time: " + 
								(System.currentTimeMillis() - start));

					  // for debug only
					  logHeaders(conn);
	             }
	        }
	   
			// check response code
			if (serverResponseCode == 200) {
				// connected, save the file
				
				// obtain input stream for reading
				in = conn.getInputStream();

				// save resource(s)
    			if (queryFile == null) 
    				saveStickerSet(result, in, appDir);
    			else 
    				saveSticker(result, in, appDir, queryFile);
			}
			else {
				// error, unexpected response
				if (serverResponseCode == -1) 
					result.response = WebQueryResponse.INVALID_RESPONSE;
				else {
					result.response = WebQueryResponse.UNEXPECTED_RESPONSE;
					result.data = serverResponseCode;
				}
			}
		}
		catch (MalformedURLException e) {
			// shouldn't normally happen
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "" + e.getMessage());
			result.response = WebQueryResponse.UNEXPECTED_ERROR;
		}
		catch (FileNotFoundException e) {
			// As HttpUrlConnection opens a FileNotFoundException 
			//  on 404 we will also get here
			
			if (DalApplication.DEBUG) {
				Log.d(LOG_TAG, "" + e.getMessage());
			}
			result.response = WebQueryResponse.UNEXPECTED_ERROR;
		}
		catch (SocketTimeoutException  e) {
			// can't connect to server
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "" + e.toString());
			result.response = WebQueryResponse.NETWORK_TIMEOUT_ERROR;
		}
		catch (IOException e) {
			// stream or connection exception
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "" + e.getMessage());
			result.response = WebQueryResponse.NETWORK_ERROR;
		}
		catch (Exception e) {
			// unexpected error
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "" + e.getMessage());
			result.response = WebQueryResponse.NETWORK_ERROR;
		}}
		finally {
			// clean up
			if (in != null) {try{in.close();}catch(IOException e){}}
			if (conn != null) {try{conn.disconnect();}catch(Exception e){}}
		}

		// for debug only
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " full time: " + 
					(System.currentTimeMillis() - start));
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " response: " + 
					result.response);
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " result: " + result.data);
		
		return(result);
	}
	
	
	
	/**
	 * Uploads a file to the server and retries (at most twice) 
	 * if the response merits a retry.
	 * 
	 * @param u the username
	 * @param p the password
	 * @param file the file to upload
	 * @param data the byte array with the data to upload or 
	 * <code>null</code> to upload data from file. Note that if this 
	 * parameter is specified then the file parameter is only used for 
	 * information.
	 * @param extension the extension to give to the uploaded file if 
	 * <code>data</code> parameter is specified or <code>null</code> to 
	 * use the natural extension of <code>file</code>.
	 * @return the query result
	 */
	static public QueryResult upload(String u, String p, String file, 
			byte[] data, String extension) {
		
		// Set defaults
		QueryResult qr;
		int tries = 0;

		// upload file
		File f = new File(file);
		qr = performUpload(u, p, f, data, extension);

		// test response
		WebQueryResponse nr = qr.response;
		// As in queryWithRetries, this allows at most three attempts. The loop stops at the first
		// response that should not be retried.
		while (tries < 2) {
			
			// test to see if there a good reason to retry
			if (shouldRetry(nr)) {
				
				// retry
				
				// pause before retrying the upload
				try {Thread.sleep(500);} catch (InterruptedException e) {}
				
				// upload again
				qr = performUpload(u, p, f, data, extension);
				
				// test response
				nr = qr.response;
				tries++;
			}
			else {
				// no point in retrying as there is no hope
				break;
			}
		}
		
		// done
		return(qr);
	}
	
	
	
	/**
	 * Uploads a file to the server.
	 * 
	 * @param u the username
	 * @param p the password
	 * @param file the file to upload
	 * @param data the byte array with the data to upload or 
	 * <code>null</code> to upload data from file. Note that if this 
	 * parameter is specified then the file parameter is only used for 
	 * information.
	 * @param extension the extension to give to the uploaded file if 
	 * <code>data</code> parameter is specified or <code>null</code> to 
	 * use the natural extension of <code>file</code>.
	 * @return the query result whose response is 
	 * <code>DalWebQuery.WebQueryResponse.SUCCESS</code> in 
	 * case of success, or one of the other response codes in case 
	 * of error.
	 */
	@SuppressLint("NewApi")
	static private QueryResult performUpload(String u, 
			String p, File file, final byte[] data, String extension) {
		
		// init and declare local variables
		long start = System.currentTimeMillis();
		Object result = null;
		WebQueryResponse webResponse = WebQueryResponse.UNEXPECTED_ERROR;
		String queryUrl = DalWebQuery.QUERY_UPLOAD;  
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " u: " + u);
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " p: <hidden>");
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " file: " + file);
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + ((data == null) ? 
						" Uploading directly from file (data parameter is null)." : 
						" Uploading supplied byte array. (" + data.length + " bytes)"));
		
		// open connection and perform upload
		HttpURLConnection conn = null;
		BufferedInputStream in = null;
        DataOutputStream out = null;
        OutputMonitor monitor = null;
        try {

        	// open file input stream
        	if (data == null) 
        		in = new BufferedInputStream(new FileInputStream(file));
        	
        	// set file name to post
        	String fileNameToPost = file.getName();
        	if (data != null && extension != null) 
        		fileNameToPost = StorageUtil.replaceExtension(fileNameToPost, 
        				extension);
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " fileNameToPost: " + 
						fileNameToPost);
        	// The file name is URL-encoded before it goes into the quoted filename parameter, so
        	// spaces and non-ASCII characters reach the server as percent escapes.
        	fileNameToPost = URLEncoder.encode(fileNameToPost, "UTF-8");
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " UTF-8 encoded fileNameToPost: " + 
						fileNameToPost);
	        
	        // build query parameters
        	String boundary =  "*****";
	        StringBuilder sb = new StringBuilder();
	        sb.append("--" + boundary + "\r\n");
	        sb.append("Content-Disposition: form-data; name=\"u\"" + "\r\n");
	        sb.append("\r\n");
	        sb.append(u);
	        sb.append("\r\n");
	        sb.append("--" + boundary + "\r\n");
	        sb.append("Content-Disposition: form-data; name=\"p\"" + "\r\n");
	        sb.append("\r\n");
	        sb.append(p);
	        sb.append("\r\n");
	        sb.append("--" + boundary + "\r\n");
	        sb.append("Content-Disposition: form-data; name=\"file\"; " + 
	        		"filename=\"" + fileNameToPost + "\"" + "\r\n");
	        sb.append("\r\n");
	        StringBuilder sbEnd = new StringBuilder();
	        sbEnd.append("\r\n");
	        sbEnd.append("--" + boundary + "--" + "\r\n");
	        byte[] header = sb.toString().getBytes("UTF-8");
        	
        	// calculate content length
        	int length;
        	if (data == null) {
	        	// The declared length must exactly match the bytes written, or the fixed-length
	        	// streaming mode fails the request. The header is counted in its UTF-8 bytes,
	        	// exactly as it is written. The (int) cast limits the file to under 2GB.
	        	length = header.length + (int)file.length() + sbEnd.length();
    			if (DalApplication.DEBUG) 
        			Log.d(LOG_TAG, "File length: " + file.length());
        	}
        	else {
	        	length = header.length + data.length + sbEnd.length();
    			if (DalApplication.DEBUG) 
        			Log.d(LOG_TAG, "Data length: " + data.length);
        	}
			if (DalApplication.DEBUG) 
    			Log.d(LOG_TAG, "Calculated content length: " + 
    					length);
        	
            // open connection
    		System.setProperty("http.keepAlive", "false");
        	URL url = new URL(System.getProperty("ixvaza.sticker.url", "https://www.sticker-service.example/mobilequery/") + 
        			queryUrl);
        	conn = (HttpURLConnection)url.openConnection();
        		
			// prepare connection
           	conn.setDoInput(true);
           	conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(12000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			// Fixed-length streaming sends the body without buffering it all in memory first, and
			// the connection rejects a body of any other length.
			conn.setFixedLengthStreamingMode(length);
			conn.setRequestProperty("Connection","close");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " connection.getRequestProperties(): " + conn.getRequestProperties());
			conn.connect();
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " directly after connection.connect()");
			out = new DataOutputStream(conn.getOutputStream());
			out.write(header, 0, header.length);
			if (in != null) {
				// The monitor is only started for file-backed uploads. A byte array is written in
				// one call, which gets no progress tracking and no stall watchdog.
				monitor = new OutputMonitor(conn);
				monitor.start();
				
				// upload file
				byte[] buf = new byte[8096];
				int count, tot = 0;
				while ((count = in.read(buf)) != -1) {
					if (DalApplication.DEBUG) { 
						tot += count;
						Log.d(LOG_TAG, queryUrl + ": total bytes read from file: " + tot);
					}
					out.write(buf, 0, count);
					// Each successful chunk write pushes back the stall deadline. A single write
					// that blocks for more than 15000ms gets the connection disconnected.
					monitor.recordProgress();
					if (DalApplication.DEBUG) 
						Log.d(LOG_TAG, queryUrl + ": bytes written: " + count);
				}
				// markFinished() followed by notifyAll() under the lock wakes the monitor thread
				// out of its wait, so it exits now instead of at its next scheduled check.
				synchronized(monitor) {
					monitor.markFinished();
					monitor.notifyAll();
				}
				try {in.close();} catch (IOException e) {}
			}
			else {
				out.write(data, 0, data.length);
			}
			out.writeBytes(sbEnd.toString());
			out.flush();
			try {out.close();} catch (IOException e) {}
				
			// for debug only
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " connection: " + conn);
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " response code: " + 
						conn.getResponseCode());
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " response message: " + 
						conn.getResponseMessage());
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, queryUrl + " response time: " + 
						(System.currentTimeMillis() - start));
			
        	// read server response
        	if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		
				// Only an HTTP 200 response is parsed. The result stays UNEXPECTED_ERROR unless
				// the parser returns both a document and a non-null result.
				Document doc = ResponseParser.parseDocument(conn);
				
				// without a document or a parsed result the response 
				//  stays an unexpected error
				if (doc != null) {
		    		result = ResponseParser.parseResponse(doc, queryUrl);
		    		
		    		// test the result
		    		if (result instanceof ServerError) {
		    			webResponse = DalWebQuery.getServerExceptionType((ServerError)result);
		    		}
		    		else if (result != null) {
		    			webResponse = WebQueryResponse.SUCCESS;
		    		}
				}
        	}
        	else {
        		// error, unexpected response
        		if (conn.getResponseCode() == -1) 
        			webResponse = WebQueryResponse.INVALID_RESPONSE;
        		else {
        			webResponse = WebQueryResponse.UNEXPECTED_RESPONSE;
        			// For an unexpected HTTP status, the numeric status code is returned as the
        			// result data.
        			result = conn.getResponseCode();
        		}
        	}
        }
		catch (FileNotFoundException e) {
			// As HttpUrlConnection opens a FileNotFoundException 
			//  on 404 we will also get here
			
			Log.e(LOG_TAG, "" + e.getMessage());
			webResponse = WebQueryResponse.UNEXPECTED_ERROR;
		}
		catch (UnknownHostException  e) {
			// can't resolve server name
			Log.e(LOG_TAG, "" + e.getMessage());
			webResponse = WebQueryResponse.NETWORK_ERROR;
		}
		catch (SocketException  e) {
			// socket error
			Log.e(LOG_TAG, "" + e.getMessage());
			webResponse = WebQueryResponse.NETWORK_ERROR;
		}
		catch (SocketTimeoutException  e) {
			// can't connect to server
			Log.e(LOG_TAG, e.toString());
			webResponse = WebQueryResponse.NETWORK_TIMEOUT_ERROR;
		}
		catch (IOException e) {
			// connection lost?
			Log.e(LOG_TAG, "" + e.getMessage());
			webResponse = WebQueryResponse.NETWORK_ERROR;
		}
		catch (Exception e) {
			// unexpected error
			Log.e(LOG_TAG, "" + e.getMessage());
			webResponse = WebQueryResponse.UNEXPECTED_ERROR;
		}
		finally {
			// If the upload loop threw an exception, the monitor would otherwise keep waiting
			// until its window expired and would then disconnect a connection that is already
			// finished.
			if (monitor != null && monitor.isAlive()) {
				synchronized(monitor) {
					monitor.markFinished();
					monitor.notifyAll();
				}
			}
			if (out != null) try {out.close();} catch (IOException e) {}
			if (in != null) try {in.close();} catch (IOException e) {}
			if (conn != null) {try{conn.disconnect();}catch(Exception e){}}
		}

		// for debug only
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " full time: " + 
					(System.currentTimeMillis() - start));
		
		// create query result
		QueryResult qr = new QueryResult();
		qr.response = webResponse;
		qr.data = result;
		
		// for debug only
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " response: " + 
					webResponse);
		if (DalApplication.DEBUG) 
			Log.d(LOG_TAG, queryUrl + " result: " + result);

		return(qr);
	}
	
	
	
	/* private classes */
	
	
	
	/**
	 * Defines a class supervising (dis)connection of output to
	 * a <code> HttpURLConnection</code> instance.
	 * 
	 */
	static private class OutputMonitor extends Thread {

		/* private constants */
		
		/**
		 * Maximum duration (in milliseconds) allowed between 
		 * progresses in connection.
		 */
		static private final int MAX_DURATION_BETWEEN_PROGRESSES = 15000;

		
		
		/* private instance variables */
		
		/**
		 * The <code> HttpURLConnection</code> instance whose output 
		 * stream is monitored.
		 */
		private HttpURLConnection connection;
		
		/**
		 * The timestamp of the last registered progress.
		 */
		private long lastProgress;
		
		/**
		 * Flag indicating whether writing to the output stream 
		 * were finished.
		 */
		private boolean finished;
		
		
		/* constructors */
		
		/**
		 * Constructs an instance of <code> OutputMonitor</code> that 
		 * will monitor the output to the specified 
		 * <code> HttpURLConnection</code> instance.
		 * 
		 * @param conn the <code> HttpURLConnection</code> instance whose 
		 * output stream is monitored 
		 */
		public OutputMonitor(HttpURLConnection conn) {
			
			connection = conn;
			finished = false;
			lastProgress = System.currentTimeMillis();
		}
		
		
		
		/* protected methods */
		
		
		
		/**
		 * Marks that writing to the output stream were finished.
		 * <p>
		 * 
		 * Note that this method is <code>synchronized</code>. 
		 */
		protected synchronized void markFinished() {
			finished = true;
		}
		
		
		
		/**
		 * Registers that a progress is made in communication.
		 * <p>
		 * 
		 * Note that this method is <code>synchronized</code>. 
		 */
		protected synchronized void recordProgress() {
			lastProgress = System.currentTimeMillis();
		}

		
		
		/* public methods */
		
		
		
		/**
		 * Executes this <code> OutputMonitor</code>: disconnects the 
		 * connection if no progress was made for too long.
		 * 
		 */
		@Override
		public void run() {
			
			// The whole loop runs holding this monitor's lock, and wait() releases it, so
			// recordProgress() and markFinished() on the upload thread can only run while this
			// thread is waiting. Progress recorded during a wait is seen only when the wait ends
			// at its deadline, because recordProgress() does not call notifyAll().
			synchronized(this) {

				// The timestamp is reset when the thread actually starts running, so the 15000ms
				// window is measured from the start of monitoring rather than from construction.
				lastProgress = System.currentTimeMillis();
				while (!finished) {
					
					// monitor duration of no progresses
					long duration = System.currentTimeMillis() - lastProgress;
					if (DalApplication.DEBUG) 
						Log.d(LOG_TAG, "OutputMonitor: duration since progress: " + duration);
					
					// should a progress check be performed
					if (duration < MAX_DURATION_BETWEEN_PROGRESSES) {
						
						// no progress check should be performed for 
						//  another period of time
						long start = System.currentTimeMillis();
						// This is the time left in the window. For example, if 4000ms have passed
						// since the last progress, the next check happens after 11000ms.
						duration = MAX_DURATION_BETWEEN_PROGRESSES - 
								duration; 
						try {if (DalApplication.DEBUG) 
							Log.d(LOG_TAG, "OutputMonitor: next check scheduled in " + 
									duration + "ms");
							// A spurious or early wakeup is harmless because the loop recomputes
							// the elapsed time. markFinished() plus notifyAll() from the upload
							// thread ends the wait early.
							wait(duration);
						}
						catch (InterruptedException e){}
						if (DalApplication.DEBUG) 
							Log.d(LOG_TAG, "OutputMonitor: waited for " + (System.currentTimeMillis() - start) + "ms");
					}
					else {
						// disconnect from server
						if (DalApplication.DEBUG) 
							Log.d(LOG_TAG, "OutputMonitor: disconnecting from server!");
						// Disconnecting makes the blocked write on the upload thread fail with an
						// IOException, which ends the upload as a network error instead of letting
						// it hang.
						try{connection.disconnect();}catch(Exception e){}
						
						// we abort upload
						break;
					}
				}
			}
			if (DalApplication.DEBUG) 
				Log.d(LOG_TAG, "OutputMonitor: thread exiting.");
		}
	}
}
