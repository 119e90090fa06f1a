package com.ixvaza.android.chat;

import android.content.Context;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Downloads queued stickers on one background thread, started on demand and ending once the queue
 * is empty.
 */
public class StickerDownloadProcessor implements Runnable {
  // Constant.
  public static final String TAG = StickerDownloadProcessor.class.getSimpleName();
  // Instance variables.
  private Context context;
  private Queue<StickerDownloadRequest> queue;
  private Thread worker;

  // Inner class.
  /**
   * Class representing a sticker download request.
   */
  private class StickerDownloadRequest {
    // Instance variables.
    String stickerId;
    String url;
    String localPath;

    /**
     * Construct a sticker download request.
     *
     * @param rowId Database row ID of sticker need to be downloaded.
     * @param url Download URL.
     * @param localPath Device local path for saving the downloaded sticker.
     */
    public StickerDownloadRequest(long rowId, String stickerId, String url, String localPath) {
      this.stickerId = stickerId;
      this.url = url;
      this.localPath = localPath;
    }
  }

  /**
   * Construct a sticker download processor.
   *
   * @param ctx Current Android context.
   */
  public StickerDownloadProcessor(Context ctx) {
    context = ctx;
    queue = new LinkedList<StickerDownloadRequest>();;
    worker = null;
  }

  private void downloadSticker(File stickerStorageDir, String custPasswd, String userPasswd, StickerDownloadRequest request) {
    DalWebQuery.QueryResult result = StickerDownloader.query(stickerStorageDir, custPasswd, userPasswd, request.url, request.localPath);

    // A sticker counts as saved only on SUCCESS with this exact result text; on any other outcome
    // the cursor is not notified.
    if (DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response) && 
        "Successfully downloaded and saved sticker.".equals(result.data)) {
      DalChatManager.getInstance(context).notifyCursor(request.stickerId, 0);
    }
  }

  /**
   * Synchronized with the poll in run, so a request added as the worker finds the queue empty is
   * picked up by a new worker.
   */
  public synchronized void enqueue(long rowId, String stickerId, String url, String localPath){
    StickerDownloadRequest request = new StickerDownloadRequest(rowId, stickerId, url, localPath);
    queue.add(request);

    if ((worker == null) || !worker.isAlive()) {
      // Start worker thread.
      worker = new Thread(this);
      worker.start();
    }
  }

  @Override
  public void run() {
    if (DalApplication.DEBUG) {
      String debugMsg = Thread.currentThread() + " Starting processing thread in StickerDownloadProcessor - sticker download(s) to process.";
    }

    // Get current session account.
    DalAccount dalAccount = DalSessionManager.getInstance(context).getAccount();
    // Return if no user session.
    if (dalAccount == null) return;
    // Get storage location for downloaded sticker.
    File stickerStorageDir = StorageUtil.getStickerSetStorageLocation(context);
    if (stickerStorageDir == null) return;

    int numOfDownloadsProcessed = 0;

    while (true) {
      boolean gotDL;
      StickerDownloadRequest request = null;

      // Poll and exit share the lock with enqueue, so no request is left behind between an empty
      // poll and the thread ending.
      synchronized (this) {
         // Get download request from queue.
        request = (queue != null ? queue.poll() : null);
        gotDL = (request != null);

        if (!gotDL) {
          // Queue is empty so finish this thread.
          if (DalApplication.DEBUG) {
            String debugMsg = Thread.currentThread() + " Terminating processing thread in StickerDownloadProcessor - no more queued downloads.";
          }

          if (DalApplication.DEBUG) {
            String debugMsg = Thread.currentThread() + " " + numOfDownloadsProcessed + " sticker download(s) were processed by this thread.";
          }

          worker = null;
          break;
        }
      }

      if (gotDL) {
        // Credentials are read once per worker, so a session change mid-run is not seen until a
        // new worker starts.
        downloadSticker(stickerStorageDir, dalAccount.getCustomerPassword(), dalAccount.getPassword(), request);
        numOfDownloadsProcessed++;
      }
    } // While loop.
  }
}
