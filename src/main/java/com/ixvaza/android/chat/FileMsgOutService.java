/*
 * Sends a file to one or more chat recipients in the background. Each start request that carries a
 * file path and a recipient list runs on its own thread, which records a pending message per
 * recipient and makes thumbnails for images and videos. It then uploads the file or reuses a URL
 * already uploaded for that path, sends the messages, and writes a success or negative failure
 * code to each record. A map of active start ids, filled in onStartCommand and emptied as each
 * thread finishes, decides whether a finishing thread may stop the service. Listeners hear of
 * every database change through notifyCursor.
 */
package com.ixvaza.android.chat;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.image.BitmapLoader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.EventLogger;
import com.ixvaza.android.util.MediaDurationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

public class FileMsgOutService extends Service {
	private static final String TAG = FileMsgOutService.class.getSimpleName();
	
	/**
	 * Static, so it outlives a single service instance within the process; maps a local file path
	 * to the URL it was uploaded to, letting a later send of the same path skip the upload.
	 */
	private static Map<String, String> uploadedUrls = new HashMap<String, String>();
	
	/**
	 * Holds each running request's startId as both key and value; it is null until onCreate, so
	 * the helpers below fall back to doing nothing, 0 or false.
	 */
	private Map<Integer, Integer> activeRequests;
	
	private synchronized void registerRequest(int startId) {
		if (activeRequests != null) {
			// The sequence is the startId, which grows with each start, so an earlier request that
			// is still active always holds a smaller number than a later one.
			activeRequests.put(startId, startId);
		}
	}
	
	private synchronized int getActiveCount() {
		if (activeRequests != null) {
			return activeRequests.size();
		}
		return 0;
	}
	
	/**
	 * Removes the finishing startId and reports whether any remaining active id is smaller.
	 * Example: with 3, 5 and 7 active, finishing 5 removes it, finds 3 < 5 and returns true, so
	 * the service is not stopped yet.
	 */
	private synchronized boolean hasOlderRequests(int startId) {
		boolean hasOlderRequests = false;
		if (activeRequests != null) {
			Integer sequenceId = activeRequests.remove(startId);
			if (sequenceId != null) {
				Iterator<Integer> iterator = activeRequests.values().iterator();
				while (iterator.hasNext()) {
					if (sequenceId.intValue() > iterator.next().intValue()) {
						hasOlderRequests = true;
						break;
					}
				}
			}
		}
		return hasOlderRequests;
	}
	
	private void sendFileMessages(String fileDesc, String fileType, String filePath, String xmlGeoLoc,
			List<String> recipients) {
		// Keyed by recipient id; only recipients whose record was inserted end up here and go on
		// to the upload and send steps.
		Map<String, PendingMessage> pendingMessages = new HashMap<String, PendingMessage>();
		for (String jidStr : recipients) {
			Message message = new Message();
			message.setStanzaId();
			String packetId = message.getStanzaId();
			long timestamp = System.currentTimeMillis();                    
			String attachmentInfo = fileType;
			if ("audio".equals(fileType)) {
				attachmentInfo = fileType + "," + filePath + "," + MediaDurationUtils.getDuration(filePath);
			}
			// The record is written before the upload, so the message is visible while it runs; a
			// negative id means the insert failed and that recipient is dropped.
			long id = ChatDatabaseHelper.getInstance(this).insertMessage(
					jidStr, false, packetId, fileDesc, timestamp, -1,
					false, attachmentInfo, filePath, xmlGeoLoc, null);
			if (id >= 0) {
				pendingMessages.put(jidStr, new PendingMessage(id, message));
				// Notify listeners that a pending message has been recorded to the database.
				DalChatManager.getInstance(this).notifyCursor(jidStr, 0);
			}
		}
		if (pendingMessages.size() > 0) {
			DalAccount account = DalSessionManager.getInstance(FileMsgOutService.this).getAccount();
			// Without an account the method returns early, and the inserted records keep their
			// initial state.
			if (account == null) {
				return;
			}
			
			// A cached URL makes the upload, and for images the compression, unnecessary.
			String existingUrl = uploadedUrls.get(filePath);
			// Create thumbnail images for images and videos.
			if ("image".equals(fileType) || "video".equals(fileType)) {
				for (String jidStr : pendingMessages.keySet()) {
					final long id = pendingMessages.get(jidStr).recordId;
					String thumbnailStr = BitmapLoader.createThumbnail(FileMsgOutService.this, filePath, id, fileType);
					if (thumbnailStr != null) {
						int result = ChatDatabaseHelper.getInstance(FileMsgOutService.this).updateFileMessage(id, null, thumbnailStr, null);
						if (result > 0) {
							// Notify listeners that the thumbnail has been created for this attachment.
							DalChatManager.getInstance(FileMsgOutService.this).notifyCursor(jidStr, 0);
						}
					}
				}
			}
			String msgType = null;
			String remoteFileType = null;
			byte[] fileBytes = null;
			String extension = null;
			// Only images get compressed bytes and a jpg extension; other types pass null for
			// both, and a null or unknown fileType is sent as DAL_FILE_MSG.
			if ("image".equals(fileType)) {
				msgType = "DAL_PHOTO_MSG";
				remoteFileType = "image";
				if (existingUrl == null) {
					// Only compress the image if the file has not already been uploaded.
					fileBytes = BitmapLoader.compressImageFile(filePath);
				}
				extension = "jpg";
			}
			else if ("video".equals(fileType)) {
				msgType = "DAL_VIDEO_MSG";
				remoteFileType = "video";
			}
			else if("audio".equals(fileType)){
				msgType = "DAL_AUDIO_MSG";
				remoteFileType = "audio";
			}
			else {
				msgType = "DAL_FILE_MSG";
				remoteFileType = "file";
			}
			
			// Fixed image URLs for these test descriptions instead of an upload.
			if("*snorkeler".equals(fileDesc))
				existingUrl = "http://www.jeep-safaris.com/images/tops/SBS%20snorkeler.jpg";
			else if("*elephant".equals(fileDesc))
				existingUrl = "https://cdn-image.travelandleisure.com/sites/default/files/styles/tnl_redesign_article_landing_page/public/radhanagar-beach-india0316.jpg";
			
			DalWebQuery.QueryResult queryResult;
			if (existingUrl == null) {
				// Upload the file now
				queryResult = StickerDownloader.upload(account.getCustomerPassword(), account.getPassword(), filePath,
						fileBytes, extension);
			}
			else {
				// The same file has already been uploaded, so skip the upload and re-use the URL.
				queryResult = new DalWebQuery.QueryResult();
				queryResult.response = DalWebQuery.WebQueryResponse.SUCCESS;
				queryResult.data = existingUrl;
			}
			// Failure codes: -3 for a URL that is not http or https, -4 for an empty URL, -5 to -8
			// for the mapped web errors, and -9 otherwise.
			int result = -9;
			if (DalWebQuery.WebQueryResponse.SUCCESS.equals(queryResult.response)) {
				String urlStr = (String) queryResult.data;
				if (urlStr != null && urlStr.length() > 0) {
					// Only accept an http or https URL.
					urlStr = urlStr.toLowerCase(Locale.US);
					if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
						result = 0;
						uploadedUrls.put(filePath, (String) queryResult.data);
						for (String jidStr : pendingMessages.keySet()) {
							final long id = pendingMessages.get(jidStr).recordId;
							final Message message = pendingMessages.get(jidStr).message;
							// Status 0 marks the upload as done for this record before the chat
							// message itself is sent.
							int rowsUpdated = ChatDatabaseHelper.getInstance(FileMsgOutService.this).updateFileMessage(id, 0l, null, null);
							if (rowsUpdated > 0) {
								// Notify listeners that the file upload was successful.
								DalChatManager.getInstance(FileMsgOutService.this).notifyCursor(jidStr, 1);
							}
							DalGeoLocation geoLocation = null;
							if (xmlGeoLoc != null) {
								// Parsed again for each recipient, so each message gets its own
								// DalGeoLocation.
								geoLocation = new DalGeoLocation(xmlGeoLoc);
							}
							rowsUpdated = DalChatManager.getInstance(
									FileMsgOutService.this).sendFileMessage(
											message, msgType, fileDesc, (String) queryResult.data, geoLocation, jidStr);
							// A result of zero or less from sendFileMessage is treated as a failed
							// send and stored as -2 for this record only.
							if (rowsUpdated <= 0){
								// Mark the record with -2 to indicate sending failure.
								rowsUpdated = ChatDatabaseHelper.getInstance(FileMsgOutService.this).updateFileMessage(id, -2l, null, null);
								if (rowsUpdated > 0) {
									// Notify listeners that sending the message failed.
									DalChatManager.getInstance(FileMsgOutService.this).notifyCursor(jidStr, 1);
								}
							}else {
								EventLogger.logAnalyticsEvent(FileMsgOutService.this, 
										getString(R.string.fa_event_chat_msg_sent), 
										getString(R.string.fa_param_chat_msg_type), 
										remoteFileType);
							}
						}
					}
					else {
						result = -3;
					}   
				}
				else {
					result = -4;
				}
			}
			else {
				switch(queryResult.response) {
				case NETWORK_ERROR:
					result = -5;
					break;
				case NETWORK_TIMEOUT_ERROR:
					result = -6;
					break;
				case UNEXPECTED_RESPONSE:
					result = -7;
					break;
				case UNEXPECTED_ERROR:
					result = -8;
					break;
				default:
					result = -9;
					break;

				}
			}
			// Every code from -3 to -9 lands here and is written to all pending records; success
			// leaves result at 0, and per-record send failures were already handled above.
			if (result <= -3) {
				// File message(s) cannot be sent, so update record(s) in database
				for (String jidStr : pendingMessages.keySet()) {
					long id = pendingMessages.get(jidStr).recordId;
					int rowsUpdated = ChatDatabaseHelper.getInstance(FileMsgOutService.this).updateFileMessage(id, (long) result, null, null);
					if (rowsUpdated > 0) {
						// Notify listeners that there was an error with the file upload.
						DalChatManager.getInstance(FileMsgOutService.this).notifyCursor(jidStr, 1);
					}
				}
			}
		}
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate() {
		// Debug logging is on only when DalApplication.DEBUG is true.
		boolean check = DalApplication.DEBUG;
		
		if (check)
			Log.d(TAG, Thread.currentThread() + " onCreate()");
		
		super.onCreate();
		// Created here, so requests can be registered before any worker thread runs.
		activeRequests = new HashMap<Integer, Integer>();
	}
	
	@Override
	public void onDestroy() {
		boolean check = DalApplication.DEBUG;
		
		if (check)
			Log.d(TAG, Thread.currentThread() + " onDestroy()");
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		boolean check = DalApplication.DEBUG;
		
		if (check)
			Log.d(TAG, Thread.currentThread() + " onStartCommand() - startId: " + startId);
		
		// A start without extras does nothing but still returns START_NOT_STICKY.
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			final String fileDesc = bundle.getString("file_desc");
			final String fileType = bundle.getString("file_type");
			final String filePath = bundle.getString("file_path");
			final String xmlGeoLoc = bundle.getString("geoloc_xml");
			@SuppressWarnings("unchecked")
			final List<String> recipients = (List<String>) bundle.getSerializable("recipients");
			if (check)
				Log.d(TAG, "KEY_FILE_DESC: " + fileDesc);
			if (check)
				Log.d(TAG, "KEY_FILE_TYPE: " + fileType);
			if (check)
				Log.d(TAG, "KEY_FILE_PATH: " + filePath);
			if (check)
				Log.d(TAG, "KEY_RECIPIENTS: " + recipients);
			// Only filePath and recipients are required; a null description or type is passed
			// through to sendFileMessages.
			if (filePath != null && recipients != null) {
				// Registered before the thread starts, so a request that finishes sooner sees this
				// one as still active.
				registerRequest(startId);
				// The upload and send run off the main thread, one thread per start request.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendFileMessages(fileDesc, fileType, filePath, xmlGeoLoc, recipients);
						String prologue = "Request to onStartCommand() with startId " + startId + " is finishing ";
						if (hasOlderRequests(startId)) {
							boolean debug = DalApplication.DEBUG;
							
							if (debug)
								Log.d(TAG, prologue + "but won't attempt to stop the service because there are older requests still active. " + Thread.currentThread());
						}
						else {
							// stopSelfResult stops the service only if startId is the most recent
							// start it received.
							if (stopSelfResult(startId)) {
								boolean debug = DalApplication.DEBUG;
								
								if (debug)
									Log.d(TAG, prologue + "and stopping the service. " + Thread.currentThread());
							}
							else {
								boolean debug = DalApplication.DEBUG;
								
								if (debug)
									Log.d(TAG, prologue + "but the attempt to stop the service with stopSelfResult(int) was denied because there have been more recent requests. " + Thread.currentThread());
								// Defend against preemption between final stopSelfResult(startId) call and new request.
								if (getActiveCount() == 0) {
									stopSelf();
									if (debug) {
										Log.d(TAG, "No more active requests, so called stopSelf() to stop the service.");
									}
								}
							}
						}   
					}});
				thread.start();
			}
		}
		// The system will not recreate the service after killing it, so interrupted sends are not
		// retried here.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not supported.
		return null;
	}
	
	/**
	 * Pairs a database record id with the Message whose stanza id was stored in that record, so
	 * the same Message is later sent to the recipient.
	 */
	private static class PendingMessage {
		long recordId;
		Message message;
		PendingMessage(long id, Message msg) {
			this.recordId = id;
			this.message = msg;
		}
	}
	
}
