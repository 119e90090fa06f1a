package com.ixvaza.android.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.image.BitmapLoader;
import com.ixvaza.android.util.MediaDurationUtils;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Works through download requests in a queue. <code>DownloadRequest</code> objects are
 * placed in the queue as required by <code>queueDownload()</code> and the files are
 * then downloaded in <code>run()</code>.
 */
public class FileDownloadProcessor implements Runnable{
    public static final String TAG = FileDownloadProcessor.class.getSimpleName();

    /**
     * Guarded by this object's lock, together with worker and currentRowId.
     */
    private Queue<DownloadRequest> queue;
    private Thread worker;
    private Context context;
    private long currentRowId = -1;

    public FileDownloadProcessor(Context context) {
        this.context = context;
        queue = new LinkedList<DownloadRequest>();
        worker = null;
    }

    private void processDownload(DownloadRequest request) {
        // fileUrl has not been set in queueDownload()
        if (request.fileUrl == null) {
            // Read from the record when no URL came with the request.
            request.fileUrl = ChatDatabaseHelper.getInstance(context).getAttachmentPath(request.rowId);
        }

        File location = StorageUtil.getMediaStorageLocation(context, request.mediaType);
        // If no media storage location is available, use internal storage
        if (location == null) {
            location = context.getFilesDir();	// Internal
        }

        // Build the file name from the URL and the record id
        String fileName = StorageUtil.createFileNameWithId(request.fileUrl, request.rowId);

        if (DalApplication.DEBUG)
            Log.d(TAG, "File name to use for file to be downloaded: " + fileName);

        File file = new File(location, fileName);
        if (DalApplication.DEBUG)
            Log.d(TAG, "File to be used for downloaded file: " + file);

        // Flags of -1 skip the in-progress mark (-1) and later notify with type 0 instead of 1.
        if (request.flags != -1) {
            int result = ChatDatabaseHelper.getInstance(context).updateFileMessage(request.rowId, -1l, null, null);
            if (result > 0) {
                // Notify listeners that the file download is in progress.
                DalChatManager.getInstance(context).notifyCursor(request.remoteUser, 1);
            }
        }
        int result = StickerDownloader.downloadFile(request.fileUrl, file);
        String mediaThumbnailUrl;
        int notifyType;
        // 0 is success; any other downloader result is stored as the record's status.
        if (result == 0) {
            //Check if media is an audio file
            mediaThumbnailUrl = "audio".equals(request.mediaType) ? request.mediaType + "," + file.getPath() +
                    "," + MediaDurationUtils.getDuration(file.getPath()) :
                    BitmapLoader.createThumbnail(context, file.getPath(),
                            request.rowId, request.mediaType);
            notifyType = request.flags == -1 ? 0 : 1;
            // Tell the system media scanner that the file exists now.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        }
        else {
            // The failure code is stored with the record below.
            mediaThumbnailUrl = null;
            notifyType = 1;
        }
        int rowsUpdated = ChatDatabaseHelper.getInstance(context).updateFileMessage(request.rowId, (long) result, mediaThumbnailUrl,
                result == 0 ? file.getPath() : null);
        if (rowsUpdated > 0) {
            DalChatManager.getInstance(context).notifyCursor(request.remoteUser, notifyType);
        }
        // Broadcast that the download has finished.
        Intent intent = new Intent();
        intent.setAction("com.ixvaza.android.ACTION_FILE_DOWNLOADED");
        intent.putExtra("record_id", request.rowId);
        intent.putExtra("remote_user", request.remoteUser);
        // Sent on success and failure alike; receivers must check the record's status.
        context.sendBroadcast(intent);
    }

    private boolean isQueued(long rowId) {
        for (DownloadRequest entry : queue) {
            if (entry.rowId == rowId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a download request, unless the row is already being processed or is already
     * in the queue. A worker thread is started if none is running.
     *
     * @param rowId The record id of the message.
     * @param remoteUser The remote user of the message.
     * @param flags The flags of the message, or -1.
     * @param attachType The attachment type.
     * @param fileUrl The URL of the file, or null to look it up from the record.
     */
    public synchronized void queueDownload(long rowId, String remoteUser, long flags, String attachType, String fileUrl) {
        if (DalApplication.DEBUG)
            Log.d(TAG, "queueDownload() invoked - mCurrentRowIdBeingProcessed: " + currentRowId);

        // Duplicates are dropped while a row is queued or being processed; after that it may be
        // queued again.
        if (rowId == currentRowId || isQueued(rowId)) {
            if (DalApplication.DEBUG) {
                StringBuilder builder = new StringBuilder();
                builder.append("Download request rejected - rowId ").append(rowId).
                        append(rowId == currentRowId ? " already being processed." : " already in download queue.");
                String logString = builder.toString();
                Log.d(TAG, logString);
            }
            return;
        }

        DownloadRequest request = new DownloadRequest(rowId, remoteUser, flags, attachType, fileUrl);

        queue.add(request);
        // At most one live worker drains the queue; a new one starts only after the last has
        // exited.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    @Override
    public void run() {
        int totalDownloads = 0;

        if (DalApplication.DEBUG)
            Log.d(TAG, Thread.currentThread() + " Starting processing thread in FileMsgDownloadProcessor - download(s) to process.");

        do {
            DownloadRequest request = null;

            synchronized (this) {
                request = queue != null ? queue.poll() : null;
                if (request == null) {
                    if (DalApplication.DEBUG)
                        Log.d(TAG, Thread.currentThread() + " Terminating processing thread in FileMsgDownloadProcessor - no more queued downloads.");

                    if (DalApplication.DEBUG)
                        Log.d(TAG, Thread.currentThread() + " " + totalDownloads + " download(s) were processed by this thread.");

                    // Cleared under the lock when the queue is empty, so a request queued after
                    // this starts a new worker.
                    currentRowId = -1;
                    worker = null;
                    return;
                }

                currentRowId = request.rowId;
            }

            // Runs outside the lock so new requests can be queued during a download.
            processDownload(request);
            totalDownloads++;

        } while (true);
    }

    /**
     * Encapsulates a simple download request.
     */
    private class DownloadRequest {
        long rowId;
        String remoteUser, mediaType, fileUrl;
        long flags;

        public DownloadRequest(long rowId, String remoteUser, long flags, String attachType, String fileUrl) {
            this.rowId = rowId;
            this.remoteUser = remoteUser;
            this.flags = flags;
            this.mediaType = attachType;
            this.fileUrl = fileUrl;
        }
    }
}
