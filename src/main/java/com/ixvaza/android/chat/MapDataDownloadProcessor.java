package com.ixvaza.android.chat;

import android.content.Context;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.util.LocationUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Works through queued location messages on one background thread, started on demand and ending
 * once the queue is empty.
 */
public class MapDataDownloadProcessor implements Runnable {
  // Constant.
  public static final String TAG = MapDataDownloadProcessor.class.getSimpleName();
  // Instance variables.
  private Context context;
  private Queue<MapDownloadRequest> queue;
  private Thread worker;

  // Inner class.
  /**
   * Class representing a MAP data download request.
   */
  private class MapDownloadRequest {
    // Instance variables.
    long rowId;
    String messageId;
    String jid;

    /**
     * Construct a MAP data download request.
     *
     * @param rowId Database row ID of message containing location data.
     */
    public MapDownloadRequest(long rowId, String messageId, String jid) {
      this.rowId = rowId;
      this.messageId = messageId;
      this.jid = jid;
    }
  }

  /**
   * Construct a MAP data download processor.
   *
   * @param ctx Current Android context.
   */
  public MapDataDownloadProcessor(Context ctx) {
    context = ctx;
    queue = new LinkedList<>();;
    worker = null;
  }

  /**
   * Runs on the worker thread outside the lock, so slow address or thumbnail lookups do not block
   * enqueue.
   */
  private void processDownload(MapDownloadRequest request) {
    DalGeoLocation loc = new DalGeoLocation(request.jid);
    // Download address data.
    String addrTxt = LocationUtil.getAddressText(context, loc.getLocation());
    // Download map thumbnail.
    String mapThumbnailPath = LocationUtil.getMapThumbnailInfo(context, loc, request.rowId);

    // The row is written only if at least one lookup succeeded, and the cursor is notified only if
    // a row changed.
    if ((addrTxt != null) || (mapThumbnailPath != null)) {
      int rowsAffected = ChatDatabaseHelper.getInstance(context).updateMessageRecord(request.rowId, addrTxt, mapThumbnailPath);
      if (rowsAffected > 0) {
        DalChatManager.getInstance(context).notifyCursor(request.messageId, 0);
      }
    }
  }

  /**
   * Synchronized with the poll in run, so a request added just as the worker finds the queue empty
   * is picked up by a new worker.
   */
  public synchronized void enqueue(long rowId, String messageId, String jid){
    MapDownloadRequest request = new MapDownloadRequest(rowId, messageId, jid);
    queue.add(request);

    // A worker that has already stopped cannot be restarted, so a new thread is created.
    if ((worker == null) || !worker.isAlive()) {
      // Start worker thread.
      worker = new Thread(this);
      worker.start();
    }
  }

  @Override
  public void run() {
    if (DalApplication.DEBUG) {
      String debugMsg = Thread.currentThread() + " Starting processing thread in MapDataDownloadProcessor - download(s) to process.";
    }

    int numOfDownloadsProcessed = 0;

    while (true) {
      boolean gotDL = false;
      MapDownloadRequest request = null;

      // Poll and exit happen under the same lock as enqueue, so no request is left behind between
      // an empty poll and the thread ending.
      synchronized (this) {
         // Get download request from queue.
        request = (queue != null ? queue.poll() : null);
        gotDL = (request != null);

        if (!gotDL) {
          // Queue is empty so finish this thread.
          if (DalApplication.DEBUG) {
            String debugMsg = Thread.currentThread() + " Terminating processing thread in MapDataDownloadProcessor - no more queued downloads.";
          }

          if (DalApplication.DEBUG) {
            String debugMsg = Thread.currentThread() + " " + numOfDownloadsProcessed + " download(s) were processed by this thread.";
          }

          worker = null;
          break;
        }
      }

      if (gotDL) {
        processDownload(request);
        numOfDownloadsProcessed++;
      }
    } // While loop.
  }
}
