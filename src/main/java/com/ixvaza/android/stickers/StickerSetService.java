package com.ixvaza.android.stickers;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.EventLogger;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Downloads (and, if requested, first purchases) sticker sets in the background.
 * <p>
 * onStartCommand() marks the requested sticker set as active and enqueues it. The sticker sets in the
 * list of active sticker sets are the ones being worked on by this service.
 * <p>
 * THERE IS ONLY ONE WORKER THREAD. It is started if it is not already running and drains the queue in
 * run(); when the queue is empty the service stops itself.
 * <p>
 * Progress is reported through broadcasts: "com.ixvaza.android.ACTION_STICKER_SET_QUEUED" when a set is queued,
 * "com.ixvaza.android.ACTION_STICKER_SET_PURCHASED" after a purchase attempt and
 * "com.ixvaza.android.ACTION_STICKER_SET_DOWNLOADED" after a download attempt.
 */
public class StickerSetService extends Service implements Runnable {

	private static final String TAG = StickerSetService.class.getSimpleName();
	
	private Thread workerThread;
	
	/**
	 * A queued request: the sticker set, its locale and whether it has to be purchased first.
	 */
	private class DownloadRequest {
		String setName;
		String locale;
		boolean purchaseFirst;
		
		public DownloadRequest(String setName, String locale, boolean purchaseFirst) {
			this.setName = setName;
			this.locale = locale;
			this.purchaseFirst = purchaseFirst;
		}
	}

	
	private Queue<DownloadRequest> pendingRequests;
	
	/**
	 * Records the sticker set (with its locale, if any) as being worked on by this service.
	 */
	private static synchronized void markActive(String setName, String locale) {
		// The key is the set name alone when the locale is null or empty, otherwise
		// "setName-locale"; isActive() and markInactive() build it the same way, so all three must
		// stay in step.
		if ((locale != null) && (locale.length() > 0)) {
			setName = setName + "-" + locale;
		}
		if (activeSetKeys == null) {
			activeSetKeys = new HashSet<>();
		}
		activeSetKeys.add(setName);
	}

	
	/**
	 * This method should only be called by the worker Thread.
	 */
	private void processRequest(File fileRoot, String customerPassword, String password, DownloadRequest request) {
		
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " Starting processing of sticker set: " + request.setName +
					", locale: " + request.locale + ", purchaseFirst:" + request.purchaseFirst;
		}

		
		// If the 'purchase first' flag was set...
		
		if (request.purchaseFirst) {
			
			// Try to purchase the requested set
			DalWebQuery.QueryResult result =
					DalWebQuery.purchaseSticker(customerPassword, password, request.setName);

			// Broadcast the success/failure of the purchase

			Intent intent = new Intent();
			intent.setAction("com.ixvaza.android.ACTION_STICKER_SET_PURCHASED");
			intent.putExtra("sticker_set", request.setName);
			intent.putExtra("sticker_set_locale", request.locale);
			intent.putExtra("query_reponse", result.response);
			sendBroadcast(intent);
			
			if (DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response)) {

				// PURCHASE SUCCEEDED - Mark the sticker set as owned in StickerStore
				StickerStore.addOwnedSet(this, customerPassword, request.setName);
				
				// Ask DalUpdateService for an update, excluding call history and the owned sticker list
				
				Intent i = new Intent(this, DalUpdateService.class);
				i.putExtra("exclude_call_history", true);
				i.putExtra("exclude_owned_sticker_list", true);
				ServiceLauncher.startServiceSafely(this, i);
			} else {
				
				// PURCHASE FAILED - Log a warning, mark sticker set inactive and don't proceed further
				Log.w(TAG, Thread.currentThread() + " Purchase of sticker set " + request.setName +
						" failed. Not attempting download.");
				// The set must be marked inactive on this early return, because the download path
				// below, which normally does it, is skipped.
				markInactive(request.setName, request.locale);
				return;
			}
		}
		
		// Download and unpack archive from server
		
		DalWebQuery.QueryResult result = StickerDownloader.queryWithLocale(fileRoot,
				customerPassword, password, request.setName, request.locale);
		
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " Ending processing of sticker set: " + request.setName +
					", locale: " + request.locale;
		}

		// On a successful download, record the sticker set as downloaded and owned
		if (DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response) &&
				"Successfully downloaded, unpacked and saved sticker set.".equals(result.data)) {
			StickerStore.setDownloaded(this, request.setName, true);
			StickerStore.setOwned(this, customerPassword, request.setName, true);

			// Only log to Analytics if the download succeeded.
			EventLogger.logAnalyticsEvent(this, getString(R.string.fa_event_sticker_pack_download),
					getString(R.string.fa_param_sticker_pack_name), request.setName);
		}
		
		// Marked inactive before the broadcast, so a receiver that calls isActive() sees the set
		// as no longer active.
		markInactive(request.setName, request.locale);
		
		// Broadcast the outcome of the download
		Intent intent = new Intent();
		intent.setAction("com.ixvaza.android.ACTION_STICKER_SET_DOWNLOADED");
		
		intent.putExtra("sticker_set", request.setName);
		intent.putExtra("sticker_set_locale", request.locale);
		intent.putExtra("query_reponse", result.response);
		
		// The download result is passed on as a string, whether it is a String or an Integer
		String resultData = null;
		if (result.data instanceof String) {
			resultData = (String) result.data;
		} else if (result.data instanceof Integer) {
			resultData = Integer.toString((Integer) result.data);
		}
		intent.putExtra("download_result", resultData);
		sendBroadcast(intent);
	}
	
	
	public static synchronized boolean isActive(String setName, String locale) {
		if (activeSetKeys == null) {
			return false;
		}
		if (locale != null && locale.length() > 0)
			setName = setName + "-" + locale;
		return activeSetKeys.contains(setName);
	}

	
	/**
	 * This method should only be called from onStartCommand().
	 */
	private synchronized void enqueue(String setName, String locale, boolean purchaseFirst) {
		
		// Add the requested set to the queue.
		DownloadRequest request = new DownloadRequest(setName, locale, purchaseFirst);
		pendingRequests.add(request);
		
		// Send an intent to indicate that the requested set has been queued
		
		Intent intent = new Intent();
		intent.setAction("com.ixvaza.android.ACTION_STICKER_SET_QUEUED");
		intent.putExtra("sticker_set", setName);
		intent.putExtra("sticker_set_locale", locale);
		sendBroadcast(intent);
		
		if ((workerThread == null) || !workerThread.isAlive()) {
			workerThread = new Thread(this);
			// Only one worker runs at a time; a new one starts only when none exists or the last
			// one has finished draining the queue.
			workerThread.start();
		}
	}
	
	
	/**
	 * After the download of a sticker set is finished or failed, this should be called
	 */
	private static synchronized void markInactive(String setName, String locale) {
		if (activeSetKeys == null) {
			return;
		}
		if (locale != null && locale.length() > 0) {
			setName = setName + "-" + locale;
		}
		activeSetKeys.remove(setName);
		if (activeSetKeys.isEmpty()) {
			// The set goes back to null when it empties, so the null checks in isActive() and
			// markInactive() also cover the "nothing active" case.
			activeSetKeys = null;
		}
	}
	
	/**
	 * Keys (the set name, or set name + "-" + locale) of the sticker sets queued or being processed;
	 * null when there are none.
	 */
	private static Set<String> activeSetKeys;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " onCreate()";
		}
		super.onCreate();
		
		pendingRequests = new LinkedList<>();
		workerThread = null;
	}
	
	@Override
	public void onDestroy() {
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " onDestroy()";
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " onStartCommand() - startId: " + startId;
		}

		/*
		 * Validate the intent object and unpack the incoming extras
		 */
		if (intent == null || intent.getExtras() == null) {
			// With START_NOT_STICKY the system does not restart the service after it is killed, so
			// requests still in the queue are lost.
			return START_NOT_STICKY;
		}
		
		Bundle extras = intent.getExtras();
		
		String setName = extras.getString("sticker_set");
		String setLocale = extras.getString("sticker_set_locale");
		boolean purchaseFirst = extras.getBoolean("purchase_first");
		
		if (DalApplication.DEBUG) {
			String setMessage = "KEY_STICKER_SET: " + setName;
			String localeMessage = "KEY_STICKER_SET_LOCALE: " + setLocale;
			String purchaseMessage = "KEY_PURCHASE_FIRST: " + purchaseFirst;
		}
		
		if (setName != null) {
			// The set is marked active before it is queued, so isActive() already reports it when
			// the queued broadcast goes out.
			markActive(setName, setLocale);
			enqueue(setName, setLocale, purchaseFirst);
		}
		return START_NOT_STICKY;
	}
	
	
	@Override
	public void run() {
		
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " Starting processing thread in " +
					"StickerSetService - there are sticker set(s) to download.";
		}

		// Get some things which may be needed multiple times from outside the loop.
		
		DalAccount account = DalSessionManager.getInstance(this).getAccount();
		File fileRoot = StorageUtil.getStickerSetStorageLocation(this); 
		
		// Don't do anything if the required objects are null.
		if ((account == null) || (fileRoot == null)) {
			stopSelf();
			return;
		}
		
		int processedCount = 0;
		
		while (true) {
			
			// This could be a normal or a 'purchase first' request
			DownloadRequest request;
			
			// The poll and the empty check share one lock with enqueue(), so a request added while
			// the worker is deciding to stop either gets polled here or makes enqueue() start a
			// new thread.
			synchronized(this) {
				
				// pendingRequests gets initialized when the service is created

				request = (pendingRequests != null) ? pendingRequests.poll() : null;
				
				// This means the queue is empty. Stop the service.
				if (request == null) {
					if (DalApplication.DEBUG) {
						String terminateMessage = Thread.currentThread() + " Terminating processing thread in " +
								"StickerSetService - no more queued downloads.";
						String countMessage = Thread.currentThread() + " " + processedCount +
								" sticker set download(s) were processed by this thread.";
					}
					// The worker exits here, and stopSelf() then ends the service even if an
					// onStartCommand() came in just after the break.
					workerThread = null;
					break;
				}
			}
			
			// Account credentials are read again for each request, but the account object itself
			// is fetched once before the loop.
			processRequest(fileRoot, account.getCustomerPassword(),
					account.getPassword(), request);
			processedCount++;
		}
		
		stopSelf();
	}

}
