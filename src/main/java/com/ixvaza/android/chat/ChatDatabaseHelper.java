package com.ixvaza.android.chat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.image.BitmapLoader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.FileUtil;
import com.ixvaza.android.util.LocationUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper for the chat client. Provides convenience methods for creating, upgrading, querying/retrieving and
 * modifying records in the chat local SQLite database.
 * <p />
 * Use {@link #getInstance(android.content.Context)} to get an instance of this class for the current account.<br />
 * Use {@link #releaseInstance()} when you are done with it.
 */
public class ChatDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = ChatDatabaseHelper.class.getSimpleName();
    
    /** Singleton instance */
    private static ChatDatabaseHelper instance;

    /** Database version number */
    protected static final int DATABASE_VERSION = 6;
    
    /** Message table */
    protected static final String CHAT_MESSAGE_TABLE = "messages";

    /** Name of the message timestamp column */
    private static final String TIMESTAMP_ATTRIBUTE = "timestamp";
    
    /** Name of the message delivery time column */
    private static final String DELIVERY_TIME_ATTRIBUTE = "delivery_time";

    /** Message table columns */
    private static final String CHAT_MESSAGE_COLUMN_ID = "_id";
    private static final String CHAT_MESSAGE_COLUMN_USER = "user";
    private static final String CHAT_MESSAGE_COLUMN_INCOMING = "incoming";
    private static final String CHAT_MESSAGE_COLUMN_MESSAGE_ID = "msg_id";
    private static final String CHAT_MESSAGE_COLUMN_MSG = "msg";
    private static final String CHAT_MESSAGE_COLUMN_UNREAD = "unread";
    private static final String CHAT_MESSAGE_COLUMN_MEDIA_INFO = "var1";
    private static final String CHAT_MESSAGE_COLUMN_MEDIA_LOCATION = "var2";
    private static final String CHAT_MESSAGE_COLUMN_GEOLOC = "geoloc";
    private static final String CHAT_MESSAGE_COLUMN_ROOM_USER_ID = "room_user_id";

    /** Chat room tables */
    private static final String CHAT_ROOM_TABLE = "rooms";
    private static final String CHAT_ROOM_OCCUPANT_TABLE = "room_occupants";

    /** Chat room table columns */
    private static final String CHAT_ROOM_COLUMN_ROOM_ID = "room_id";
    private static final String CHAT_ROOM_COLUMN_ROOM_NAME = "room_name";
    private static final String CHAT_ROOM_COLUMN_SUBJECT = "room_subject";
    private static final String CHAT_ROOM_COLUMN_ROOM_VERSION = "room_version";

    /** Chat room occupant table columns */
    private static final String CHAT_ROOM_OCCUPANT_COLUMN_OCCUPANT_ID = "occupant_id";
    private static final String CHAT_ROOM_OCCUPANT_COLUMN_AFFILIATION = "affiliation";
    private static final String CHAT_ROOM_OCCUPANT_COLUMN_ROOM_ID = "room_id";

    /**
     * Creates {@link ChatDatabaseHelper}. Use {@link #getInstance(Context)} to get a singleton instance of this helper.
     * 
     * @param context Android context, passed through to superclass.
     * @param databaseName File name of the database to open or create
     */
    private ChatDatabaseHelper(Context context, String databaseName) 
    {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    /**
     * Returns an instance of the chat database helper that can be used to view/modify the SQLite chat database. It is 
     * safe to call this method from multiple threads/services.
     * <p />
     * Returns the current singleton instance of this SQLiteOpenHelper. If none is available, returns a new one.
     * 
     * @param context Android context
     * @return An instance of {@link ChatDatabaseHelper}
     */
    public static synchronized ChatDatabaseHelper getInstance(Context context) {
        // The file name is fixed when the first instance is built. Later calls return that same
        // database even if the account changes, until releaseInstance() clears it.
        if(instance == null) {
            DalAccount account = DalSessionManager.getInstance(context).getAccount();
            String customerPassword = null;
            if (account != null) {
                // Encode the password, which can contain some characters that aren't valid filenames
                try
                {
                    if (account.getCustomerPassword() != null)
                    {
                        customerPassword = URLEncoder.encode(account.getCustomerPassword(), "UTF-8");
                    }
                }
                catch (UnsupportedEncodingException usex)
                {
                    // UTF-8 is always supported; if not, the file name is built without the account part
                }
            }
            StringBuilder dbName = new StringBuilder();
            dbName.append("chat");
            // With no account, no password, or an empty encoded value, the name is plain
            // "chat.db". Example: "a b/c" encodes to "a+b%2Fc", giving "chat.a+b%2Fc.db".
            if (customerPassword != null && customerPassword.length() > 0)
            {
                dbName.append(".").append(customerPassword);
            }
            dbName.append(".db");
            // The application context is kept instead of the caller's, so the singleton does not
            // hold on to a shorter-lived context.
            instance = new ChatDatabaseHelper(context.getApplicationContext(), dbName.toString());
        }
        
        return instance;
    }

    /**
     * Closes and releases the current singleton instance, if any.
     */
    public static synchronized void releaseInstance() {
        // Closing and clearing happen under the same class lock as getInstance, so no caller gets
        // a helper that is closed but still set.
        SQLiteOpenHelper helper = instance;
        if (helper != null) {
            helper.close();
            instance = null;
        }
    }

    /**
     * Doubles single quotes so that a value can be placed inside a quoted SQL literal. A null value becomes "null".
     */
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil, which is safe inside '...'. A null argument becomes the
        // four letters "null" and matches only that literal text.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Get the latest value of a time column for the messages exchanged with a remote user.
     * 
     * @param remoteEntity The remote user whose activity time to return.
     * @param field The time column to look at
     * @return The last activity time. Will return 0 if a time could not be found or if there was an exception fetching 
     *      the value.
     */
    private long getLatestTime(String remoteEntity, String field) {
        long startTime = System.currentTimeMillis();
        long latestTime = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder rawQueryBuilder = new StringBuilder()
                    .append("SELECT MAX(").append(field).append(") as latest_timestamp")
                    .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                    .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = '").append(escapeSql(remoteEntity)).append("';");

            if (DalApplication.DEBUG) {
                Log.d(TAG + " MAM", Thread.currentThread() + " " + rawQueryBuilder.toString());
            }

            Cursor cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            cursor.getCount();
            // MAX() over no matching rows still returns one row holding NULL, and getLong on NULL
            // yields 0. An unknown user therefore gives 0, the same as a failed query.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                latestTime = cursor.getLong(cursor.getColumnIndexOrThrow("latest_timestamp"));
            }
            cursor.close();

        } catch (SQLiteException e) {
            if (DalApplication.DEBUG) {
                Log.d(TAG + " MAM", Thread.currentThread() + " Failure in getLatestTime() remoteEntity: " + remoteEntity);
            }
        }

        if (DalApplication.DEBUG) {
            Log.d(TAG + " MAM", Thread.currentThread()
                    + " getLatestTime() execution time: " + (System.currentTimeMillis() - startTime)
                    + ", latestTime: " + latestTime);
        }

        return latestTime;
    }

    /**
     * Returns the message text from a message.  If the message text is null, returns an empty string.
     *
     * @param cursor The message cursor
     * @return Message text
     */
    public static String getMessageText(Cursor cursor) {
        int msgCol = cursor.getColumnIndexOrThrow(ChatDatabaseHelper.CHAT_MESSAGE_COLUMN_MSG);
        // A NULL msg column is returned as "" so callers never receive null. The cursor must
        // include the msg column, or getColumnIndexOrThrow throws.
        return !cursor.isNull(msgCol) ? cursor.getString(msgCol) : "";
    }
    
    /**
     * Creates the chat rooms and chat room occupants tables.
     * 
     * @param rawQueryBuilder StringBuilder for constructing SQL statements
     * @param sqLiteDatabase The database for which the tables are to be created
     */
    private void createRoomTables(StringBuilder rawQueryBuilder, SQLiteDatabase sqLiteDatabase) {
        // create a table for storing a user's rooms
        rawQueryBuilder.setLength(0);
        rawQueryBuilder.append("CREATE TABLE ").append(CHAT_ROOM_TABLE).append(" (")
                .append(CHAT_ROOM_COLUMN_ROOM_ID).append(" TEXT PRIMARY KEY, ")
                .append(CHAT_ROOM_COLUMN_ROOM_NAME).append(" TEXT, ")
                .append(CHAT_ROOM_COLUMN_SUBJECT).append(" TEXT, ")
                .append(CHAT_ROOM_COLUMN_ROOM_VERSION).append(" TEXT);")
        ;
        if (DalApplication.DEBUG) {
            Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
        }
        sqLiteDatabase.execSQL(rawQueryBuilder.toString());
        // create a table for storing the room participants
        rawQueryBuilder.setLength(0);
        rawQueryBuilder.append("CREATE TABLE ").append(CHAT_ROOM_OCCUPANT_TABLE).append(" (")
                .append(CHAT_ROOM_OCCUPANT_COLUMN_OCCUPANT_ID).append(" TEXT, ")
                .append(CHAT_ROOM_OCCUPANT_COLUMN_AFFILIATION).append(" TEXT, ")
                .append(CHAT_ROOM_OCCUPANT_COLUMN_ROOM_ID).append(" TEXT, ")
                .append("PRIMARY KEY (").append(CHAT_ROOM_OCCUPANT_COLUMN_OCCUPANT_ID).append(", ")
                .append(CHAT_ROOM_OCCUPANT_COLUMN_ROOM_ID).append("));")
        ;
        if (DalApplication.DEBUG) {
            Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
        }
        sqLiteDatabase.execSQL(rawQueryBuilder.toString());
    }

    /**
     * Drops the messages table, wiping out the chat history.
     * 
     * @param db SQLite Database in which the table is to be dropped
     */
    private void dropMessagesTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + CHAT_MESSAGE_TABLE);
    }
    
    /**
     * Updates the message records to make the following changes:
     * <ul>
     *  <li>Changes the 'var1' field to 'image,' followed by the old value for three-part values</li>
     *  <li>Changes the 'var1' field to 'video' for video messages</li>
     * </ul>
     * 
     * @param db SQLite Database in which the messages table is to be updated, if needed
     */
    @SuppressLint("UseSparseArrays")
    private void backfillMediaTypes(SQLiteDatabase db) {
        StringBuilder rawQueryBuilder = new StringBuilder()
            .append("SELECT _id, ").append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(", ").append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION)
            .append(" FROM ").append(CHAT_MESSAGE_TABLE)
            .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(" IS NOT NULL")
        ;
        
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
        Cursor cursor = db.rawQuery(rawQueryBuilder.toString(), null);
        if (cursor != null) {
            // Updates are collected first and applied after the cursor is closed, so no write runs
            // while the SELECT cursor is still open over the same table.
            Map<Long, String> messageValuesByRowId = new HashMap<Long, String>();
            try {
                // Gather those messages that need an update so that we don't need a new cursor when we update. Do
                // this by populating a map with the _id as the key and the string to update the tab_attr1 field with
                // as the value.
                while (cursor.moveToNext()) {
                    String tabAttr1Value = cursor.getString(cursor.getColumnIndexOrThrow(CHAT_MESSAGE_COLUMN_MEDIA_INFO));
                    if (tabAttr1Value != null) {
                        // With a limit of 3, the split has length 3 exactly when the value
                        // contains at least two commas, and anything after the second comma stays
                        // in the last part. Example: "a,b,c" becomes "image,a,b,c", which gives
                        // the four-part layout that checkAndRepairThumbnails reads.
                        if (tabAttr1Value.split(",", 3).length == 3) {
                            // if tabAttr1Value has three parts, but no media type, we can assume it's an image
                            String newTabAttr1Value = "image," + tabAttr1Value;
                            messageValuesByRowId.put(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), newTabAttr1Value);
                        }
                        else {
                            // Values with fewer than three parts get no media prefix. They are
                            // replaced by "video" only when var2 names a video file; all other
                            // rows are left untouched.
                            if (FileUtil.isVideoFile(cursor.getString(cursor.getColumnIndexOrThrow(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION)))) {
                                messageValuesByRowId.put(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), "video");
                            }
                        }
                    }
                }
            }
            finally {
                cursor.close();
            }
            if (messageValuesByRowId.size() > 0) {
                StringBuilder updateBuilder = new StringBuilder()
                    .append("UPDATE ").append(CHAT_MESSAGE_TABLE)
                    .append(" SET ").append(CHAT_MESSAGE_COLUMN_MEDIA_INFO)
                    .append(" = ? WHERE _id = ?")
                ;
                // Each row is updated with bound arguments, so commas or quotes in the new var1
                // value need no escaping.
                for (Long rowId : messageValuesByRowId.keySet()) {
                    String newAttr1Value = messageValuesByRowId.get(rowId);
                    if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + updateBuilder.toString()
                            + " (var1 = " + newAttr1Value + " _id = " + rowId + ")");
                    db.execSQL(updateBuilder.toString(), new Object[] {newAttr1Value, rowId});
                }
            }
        }
    }
    
    /**
     * Returns a list of media objects for the given remote username. In a list of tab_attr1 and tab_attr2 pairs
     * 
     * @param remoteEntity The remote user looked up
     * @param maxCount The maximum number of rows to read; 0 or less for no limit
     * @return a list of file/thumbnail information pairs in the form <var1 value, var2 value>. Will return null if 
     *      there was an exception fetching the value.
     */
    public List<Pair<String, String>> getRecentAttachments(final String remoteEntity, final int maxCount) {
        // null means the query failed, while an empty list means no attachments were found;
        // callers can tell the two apart.
        List<Pair<String, String>> attachmentInfo = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT ").append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(", ").append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION)
                    .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                    .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = ?")
                    .append(" ORDER BY ").append(TIMESTAMP_ATTRIBUTE);
            
            // With maxCount 0 or negative, no LIMIT is added. The order is ascending by timestamp,
            // so a limit keeps the oldest rows. Example: maxCount 5 returns the first five
            // messages by time.
            if (maxCount > 0) {
                rawQueryBuilder.append(" LIMIT ").append(maxCount);
            }

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString()
                    + " (? = " + remoteEntity + ")");
            long startTime = System.currentTimeMillis();
            Cursor cursor = db.rawQuery(rawQueryBuilder.toString(), new String[] { remoteEntity });
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount);
            
            attachmentInfo = new ArrayList<Pair<String, String>>();
            while (cursor.moveToNext()) {
                String tabAttr1Value = cursor.getString(cursor.getColumnIndexOrThrow(CHAT_MESSAGE_COLUMN_MEDIA_INFO));
                String tabAttr2Value = cursor.getString(cursor.getColumnIndexOrThrow(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION));
                // Rows where both var1 and var2 are NULL, such as plain text messages, are left
                // out of the list.
                if (tabAttr1Value != null || tabAttr2Value != null) {
                    attachmentInfo.add(new Pair<String, String>(tabAttr1Value, tabAttr2Value));
                }
            }
            
            cursor.close();
            
        } 
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Failure getting file information for remote user: " + remoteEntity);
        }
        
        return attachmentInfo;
    }
    
    /**
     * The attachment files of the <code>numberToRemove</code> oldest messages of a conversation,
     * the rows deleteOldMessages removes; read before deleting them.
     */
    public List<Pair<String, String>> getFilesToDelete(final String remoteEntity, final int numberToRemove) {
        return getRecentAttachments(remoteEntity, numberToRemove);
    }

    /**
     * Returns the most recent activity time between the local user and a remote user. Checks the timestamp and delivery
     * time values so that the value returned should be the same whether the local user was sending or receiving a 
     * message.
     * 
     * @param remoteEntity The remote user whose last activity time to return.
     * @return The last activity time. Will return 0 if a time could not be found or if there was an exception fetching 
     *      the value.
     */
    public long getLastActivityTime(String remoteEntity) {
        // Both columns are queried separately and the larger value wins. Example: timestamp 1000
        // and delivery_time 1500 give 1500.
        long latestTimestamp = getLatestTime(remoteEntity, TIMESTAMP_ATTRIBUTE);
        long latestDeliveryTime = getLatestTime(remoteEntity, DELIVERY_TIME_ATTRIBUTE);
        return Math.max(latestTimestamp, latestDeliveryTime);
    }
    
    /**
     * Retrieves a full path for a file attached to the message represented by this row ID.
     * 
     * @param messageId The row ID of the message in question
     * @return the full path to the local file. Will return null if the message was not found or if there was an 
     *      exception fetching the value.
     */
    public String getAttachmentPath(long messageId) {
        String filePath = null;
        
        // getMessageCursor returns null when the query fails, and then this method returns null
        // without reading anything.
        Cursor cursor = getMessageCursor(messageId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION));
            }
            
            cursor.close();
        }
        
        return filePath;
    }
    

    /**
     * Returns the number of messages for a given file.
     * 
     * @param filePath The file in question
     * @return number of messages for this file.  Will return 0 if the file isn't found or if there was an exception 
     *      fetching the value.
     */
    public int countMessagesForFile(String filePath) {
        int msgCount = 0;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT count(*) as cnt")
                .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION).append(" = '").append(escapeSql(filePath)).append("';");

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            
            long startTime = System.currentTimeMillis();
            Cursor cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            int msgCount2 = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount2);
            // count(*) always returns exactly one row, so the result is 0 when no message uses the
            // file.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                msgCount = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
            }
            cursor.close();                                         
                                                                     
        } 
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Failure finding message count for file: " + filePath);
        }
        
        return msgCount;
    }
    
    /**
     * Checks whether the thumbnails for attachments and locations still exist and recreates the missing ones.
     * 
     * @param context Android context
     * @return The number of thumbnails recreated.
     */
    public int checkAndRepairThumbnails(Context context) {
        int repairs = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder rawQueryBuilder = new StringBuilder()
            .append("SELECT ")
            .append(" _id, ")
            .append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(", ")
            .append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION).append(", ")
            .append(CHAT_MESSAGE_COLUMN_GEOLOC)
            .append(" FROM ").append(CHAT_MESSAGE_TABLE)
            .append(" ORDER BY ").append(TIMESTAMP_ATTRIBUTE);

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());

            long startTime = System.currentTimeMillis();
            Cursor cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount);

            while (cursor.moveToNext()) {
                // For each message whose thumbnail file (fourth part of var1) is missing:
                //  - image/video: recreate the thumbnail from the local file, if it still exists
                //  - location: rebuild the map thumbnail from the stored geoloc when the network is available
                String tabAttr1Value = cursor.getString(cursor.getColumnIndexOrThrow(CHAT_MESSAGE_COLUMN_MEDIA_INFO));
                if (tabAttr1Value == null) {
                    continue;
                }
                // A limit of 4 keeps every comma after the third inside the last part, so a
                // thumbnail path containing commas stays whole. Example: "image,x,y,/t/a,b.jpg"
                // gives var1[3] = "/t/a,b.jpg".
                String[] var1 = tabAttr1Value.split(",", 4);
                if (var1.length != 4) {
                    continue;
                }
                String localFilePath = var1[3];
                File localFile = new File(localFilePath);
                // Only messages whose thumbnail file (var1[3]) is gone are repaired; rows with an
                // existing thumbnail are skipped without being touched.
                if (!localFile.exists()) {
                    String mimeType = var1[0];
                    if ("image".equals(mimeType) || "video".equals(mimeType)) {
                        long messageId = cursor.getLong(cursor.getColumnIndexOrThrow(ChatDatabaseHelper.CHAT_MESSAGE_COLUMN_ID));
                        String tabAttr2Value = cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabaseHelper.CHAT_MESSAGE_COLUMN_MEDIA_LOCATION));
                        localFile = new File(tabAttr2Value);
                        if (localFile.exists()) {
                            // The thumbnail is rebuilt from the original file in var2, and the
                            // returned thumbnail info replaces var1 while var2 is kept.
                            String thumbnailInfo = BitmapLoader.createThumbnail(context, tabAttr2Value, messageId, mimeType);

                            int rowsUpdated = updateFileMessage(messageId, null, thumbnailInfo, null);
                            if (rowsUpdated > 0) {
                                ++repairs;
                            }
                        }
                    }
                    else if ("location".equals(mimeType) 
                                && NetworkStateMonitor.isNetworkAvailable(context)) {
                        long messageId = cursor.getLong(cursor.getColumnIndexOrThrow(ChatDatabaseHelper.CHAT_MESSAGE_COLUMN_ID));
                        String geoToFetchJsonStr = cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabaseHelper.CHAT_MESSAGE_COLUMN_GEOLOC));
                        if (TextUtils.isEmpty(geoToFetchJsonStr)) {
                            // no stored location to rebuild the thumbnail from
                            continue;
                        }
                        DalGeoLocation geoToFetch = new DalGeoLocation(geoToFetchJsonStr);
                        // When no map thumbnail could be produced (null), the row is left
                        // unchanged and is not counted as a repair.
                        String localFilePathNew = LocationUtil.getMapThumbnailInfo(context, geoToFetch, messageId);
                        if (localFilePathNew != null) {
                            int rowsUpdated = ChatDatabaseHelper.getInstance(context).updateMessageRecord(messageId, null, localFilePathNew);
                            if (rowsUpdated > 0) {
                                ++repairs;
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Failure during checkAndRepairThumbnails()");
        }        
        return repairs;
    }

    /**
     * Inserts a row into the chat message table. This method is called for both outgoing and incoming messages.
     * 
     * @param remoteEntity Remote entity for whom this message is relevant. i.e. for incoming messages, the sender. For 
     *      outgoing messages, the recipient.
     * @param incoming Whether this is an incoming or outgoing message. true signifies a message that was received by the
     *      user (incoming) and false signifies a message that was sent by the local user (outgoing).
     * @param msgId Optional parameter indicating the message_id being inserted.
     * @param msg The text of the message to insert.
     * @param utcTimeStamp The timestamp (in GMT/UTC) associated with this message. I.e. for received messages, the time
     *      that the message was received (not sent) by the local user; for outgoing messages this will be the time at 
     *      which the message was sent.
     * @param deliveryTime The GMT/UTC time that server received the message (for both incoming and outgoing messages).
     * @param unread Whether this message is unread. True if it is, false otherwise.
     * @param attr1 The text describing the message type (text, image, video)
     * @param attr2 Additional attributes (if any).  For picture messages, this is a valid file path.
     * @param geoloc Location information of the message, if any
     * @param roomUserId Room occupant user id, if any
     * @return The rowId for the row that was inserted. Will return -1 if the insert failed and -2 if there was an
     *      exception inserting the row.
     */
    public long insertMessage(String remoteEntity, boolean incoming, String msgId, String msg, long utcTimeStamp,
            int deliveryTime, boolean unread, final String attr1, final String attr2, final String geoloc,
            final String roomUserId) {
        long rowId = -2;
        
        try {
            SQLiteDatabase db = getWritableDatabase();
            
            ContentValues content = new ContentValues();
            content.put(CHAT_MESSAGE_COLUMN_USER, remoteEntity);
            // Booleans are stored as 1 or 0, which the "unread = 1" filters and SUM(unread) depend
            // on.
            content.put(CHAT_MESSAGE_COLUMN_INCOMING, incoming);
            content.put(CHAT_MESSAGE_COLUMN_MESSAGE_ID, msgId);
            content.put(CHAT_MESSAGE_COLUMN_MSG, msg);
            content.put(TIMESTAMP_ATTRIBUTE, utcTimeStamp);
            // deliveryTime is an int here, while updateDeliveryTime stores a long for the same
            // column.
            content.put(DELIVERY_TIME_ATTRIBUTE, deliveryTime);
            content.put(CHAT_MESSAGE_COLUMN_UNREAD, unread);
            content.put(CHAT_MESSAGE_COLUMN_MEDIA_INFO, attr1);
            content.put(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION, attr2);
            content.put(CHAT_MESSAGE_COLUMN_GEOLOC, geoloc);
            content.put(CHAT_MESSAGE_COLUMN_ROOM_USER_ID, roomUserId);

            long startTime = System.currentTimeMillis();
            // The user column is the null-column hack, so an insert with otherwise empty values is
            // still valid SQL; on failure insert returns -1.
            rowId = db.insert(ChatDatabaseHelper.CHAT_MESSAGE_TABLE, CHAT_MESSAGE_COLUMN_USER, content);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " INSERT execution time: " + (System.currentTimeMillis() - startTime));
        } 
        catch (SQLiteException e) {
            Log.w(TAG, "SQLiteException when inserting row. ", e);
        }
        
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Insertion result: " + rowId + ".  remote entity: " + remoteEntity
                + ", incoming: " + incoming + ", msg: " + msg + ", unread: " + unread);
        
        return rowId;
    }

    /**
     * Returns whether the database currently contains the given Chat for the supplied messageID
     * 
     * @param remoteEntity The remote user to check for
     * @param messageID The message ID to check for
     * @return True if the user has a row in the chat message table with the specified messageID
     */
    public boolean containsMessage(String remoteEntity, String messageID) {
        long startTime = System.currentTimeMillis();
        int msgCount = 0;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT count(*) as cnt")
                .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = '").append(escapeSql(remoteEntity)).append("'")
                .append(" AND ").append(ChatDatabaseHelper.CHAT_MESSAGE_COLUMN_MESSAGE_ID).append(" = '").append(escapeSql(messageID)).append("';");
            
            if (DalApplication.DEBUG) Log.d(TAG + " MAM", Thread.currentThread() + " " + rawQueryBuilder.toString());
            
            Cursor cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            cursor.getCount();
            msgCount = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                msgCount = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
            }
            cursor.close();                                         
                                                                     
        } 
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG + " MAM", Thread.currentThread() + " Failure in containsMessage() remoteEntity: " + remoteEntity
                    + ", msgId: " + messageID);
        }
        
        if (DalApplication.DEBUG) Log.d(TAG + " MAM", Thread.currentThread()
                + " containsMessage() execution time: " + (System.currentTimeMillis() - startTime)
                + ", msgCount: " + msgCount);
        
        return (msgCount > 0);
    }
    
    /**
     * Adds a room occupant row to the account's local chat database.
     * @param occupantId The id of the occupant to be added
     * @param affiliation The occupant's affiliation
     * @param roomId The room id
     * @return rowId, -1 on error, or -2 on exception
     */
    public long insertRoomOccupant(String occupantId, String affiliation, String roomId) {
        long rowId;
        long startTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues content = new ContentValues();
            content.put(CHAT_ROOM_OCCUPANT_COLUMN_OCCUPANT_ID, occupantId);
            content.put(CHAT_ROOM_OCCUPANT_COLUMN_AFFILIATION, affiliation);
            content.put(CHAT_ROOM_OCCUPANT_COLUMN_ROOM_ID, roomId);
    
            // The primary key is (occupant_id, room_id), so inserting an existing pair fails and
            // insert returns -1 instead of throwing.
            rowId = db.insert(CHAT_ROOM_OCCUPANT_TABLE, null, content);
        } 
        catch (Exception e) {
            Log.w(TAG, Thread.currentThread() + " Exception inserting row into " + CHAT_ROOM_OCCUPANT_TABLE
                    + " table. ", e);
            rowId = -2;
        }
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + CHAT_ROOM_OCCUPANT_TABLE + " table "
                + "INSERT | result: " + rowId + ", execution time: " + (System.currentTimeMillis() - startTime)
                + ", occupantId: " + occupantId + ", affiliation: " + affiliation + ", roomId: " + roomId);
        return rowId;
    }

    /**
     * Adds a room row to the account's local chat database.
     * @param roomId The id of the room to be added
     * @param roomName The name of the room
     * @param roomSubject The room's subject
     * @param roomVersion The room's version
     * @return rowId, -1 on error, or -2 on exception
     */
    public long insertRoom(String roomId, String roomName, String roomSubject, String roomVersion) {
        long rowId;
        long startTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues content = new ContentValues();
            content.put(CHAT_ROOM_COLUMN_ROOM_ID, roomId);
            content.put(CHAT_ROOM_COLUMN_ROOM_NAME, roomName);
            content.put(CHAT_ROOM_COLUMN_SUBJECT, roomSubject);
            content.put(CHAT_ROOM_COLUMN_ROOM_VERSION, roomVersion);
            // room_id is the primary key; a repeated id makes insert return -1, and updateRoom is
            // used to change an existing row.
            rowId = db.insert(CHAT_ROOM_TABLE, null, content);
        } 
        catch (Exception e) {
            Log.w(TAG, Thread.currentThread() + " Exception inserting row into " + CHAT_ROOM_TABLE + " table. ", e);
            rowId = -2;
        }
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + CHAT_ROOM_TABLE + " table INSERT"
                + " | result: " + rowId + ", execution time: " + (System.currentTimeMillis() - startTime)
                + ", roomId: " + roomId + ", roomName: " + roomName + ", roomSubject: " + roomSubject
                + ", roomVersion: " + roomVersion);
        return rowId;
    }

    /**
     * Removes a complete Chat conversation for a specific user from these users' local chat database.
     * 
     * @param remoteEntity Remote entity for whom this message is relevant. i.e. for incoming messages, the sender. For 
     *      outgoing messages, the recipient.
     * @return the number of rows deleted or -1 on failure 
     */
    public int deleteConversation(String remoteEntity) {
        int rowsDeleted = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            
            String whereClause = CHAT_MESSAGE_COLUMN_USER + " = ?";
            String[] whereArgs = new String[] { remoteEntity };
            
            long startTime = System.currentTimeMillis();
            rowsDeleted = db.delete(CHAT_MESSAGE_TABLE, whereClause, whereArgs);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " DELETE execution time: " + (System.currentTimeMillis() - startTime));
        
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Deleted " + rowsDeleted + " messages - conversation with with user "
                    + remoteEntity);       
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " DELETE failure when deleting conversation for user " + remoteEntity);
        }
        
        return rowsDeleted;
    }
    
    /**
     * Removes a message from these users' local chat database.  Uses the _id (or row ID).
     * 
     * @param messageId Message id to be deleted.
     * @return the number of messages deleted or -1 on failure
     */
    public int deleteMessage(long messageId) {
        int rowsDeleted = -1;
        
        try {
            SQLiteDatabase db = getWritableDatabase();
            
            String whereClause = CHAT_MESSAGE_COLUMN_ID + " = ?";
            String[] whereArgs = new String[] { String.valueOf(messageId) };
            
            long startTime = System.currentTimeMillis();
            rowsDeleted = db.delete(CHAT_MESSAGE_TABLE, whereClause, whereArgs);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " DELETE execution time: " + (System.currentTimeMillis() - startTime));
        
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Deleted " + rowsDeleted + " messages" + " => _id: " + messageId);       
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " DELETE failure when deleting message with _id " + messageId);
        }
        
        return rowsDeleted;
    }
    
    /**
     * Deletes older rows associated with the given remote entity from these users' local chat database, removing 
     * <code>numberToRemove</code> of the oldest rows.  There may or may not be additional rows associated with the 
     * remote entity that remain; this will depend on how many rows were found prior to deletion.
     * <p />
     * If fewer than <code>numberToRemove</code> are found in the database, this method will remove all rows for the 
     * given remote entity.
     * 
     * @param remoteEntity The remote entity whose Chat history will be thinned.
     * @param numberToRemove The number of rows to delete.
     * @return true if the method was successful. false if there was an exception deleting the messages.
     */
    public boolean deleteOldMessages(String remoteEntity, int numberToRemove) {
        boolean result = false;
        
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder();
            // Build the query
            rawQueryBuilder.setLength(0);
            rawQueryBuilder.append("DELETE FROM ").append(CHAT_MESSAGE_TABLE).append(" WHERE _id IN ")
                    .append("(SELECT _id FROM ").append(CHAT_MESSAGE_TABLE).append(" WHERE ");
            // The subquery picks the oldest rows by timestamp. A count larger than the
            // conversation removes every row, and in SQLite a negative LIMIT means no limit, so it
            // also removes every row. Example: 10 messages with numberToRemove 3 leaves the 7
            // newest.
            rawQueryBuilder.append(CHAT_MESSAGE_COLUMN_USER).append(" = '").append(escapeSql(remoteEntity)).append("' ORDER BY ")
                    .append(TIMESTAMP_ATTRIBUTE).append(" LIMIT ").append(numberToRemove).append(");");
            
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            
            long startTime = System.currentTimeMillis();
            db.execSQL(rawQueryBuilder.toString());
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " DELETE execution time: " + (System.currentTimeMillis() - startTime));
            // true only means the statement ran; the number of rows actually deleted is not
            // checked.
            result = true;
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " DELETE failure when removing old messages for user " + remoteEntity);
        }
        
        return result;
    }
    
    /**
     * Marks all unread messages associated with a specific user as read.
     * 
     * @param user The remote user whose unread messages should be marked as read
     * @return The number of messages marked as read. Will return -1 if there was an exception updating the values.
     */
    public int markMessagesRead(String user) {
        int rowsModified = -1;
        
        try {
            SQLiteDatabase db = getWritableDatabase();
            
            ContentValues values = new ContentValues();
            values.put(CHAT_MESSAGE_COLUMN_UNREAD, false);
            
            // Only rows that are still unread are matched, so the return value counts messages
            // that actually changed from unread to read.
            String whereClause = CHAT_MESSAGE_COLUMN_USER + " = ? AND " + CHAT_MESSAGE_COLUMN_UNREAD + " = 1";
            String[] whereArgs = new String[] { user };
            long startTime = System.currentTimeMillis();
            rowsModified = db.update(CHAT_MESSAGE_TABLE, values, whereClause, whereArgs);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE execution time: " + (System.currentTimeMillis() - startTime));
            
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Marked " + rowsModified + " messages as read for user " + user);
        } 
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE failure when marking messages as read for user " + user);
        }
        
        return rowsModified;
    }
    
    /**
     * Overwrites the time that the server received a message.
     * 
     * @param remoteEntity Remote entity for whom this message is relevant. i.e. for incoming messages, the sender. For 
     *      outgoing messages, the recipient.
     * @param messageId The message ID whose delivery time should be overwritten
     * @param deliveryTime The time (in milliseconds since 1.1.1970 in GMT/UTC) the server received the message.
     * @return the number of rows updated or -1 on failure.
     */
    public int updateDeliveryTime(String remoteEntity, String messageId, long deliveryTime) {
        int rowsUpdated = -1;

        try {
            SQLiteDatabase db = getWritableDatabase();
            
            ContentValues values = new ContentValues();
            values.put(DELIVERY_TIME_ATTRIBUTE, deliveryTime);
            
            // Both the remote user and the message id must match; a message id reused for another
            // user is not touched.
            String whereClause = CHAT_MESSAGE_COLUMN_USER + " = ? AND " + CHAT_MESSAGE_COLUMN_MESSAGE_ID + " = ?";
            String[] whereArgs = new String[] { remoteEntity, messageId };
            long startTime = System.currentTimeMillis();
            rowsUpdated = db.update(CHAT_MESSAGE_TABLE, values, whereClause, whereArgs);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE execution time: " + (System.currentTimeMillis() - startTime));
            
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Delivery time updated for " + rowsUpdated 
                    + " message(s). user: " + remoteEntity + ", message ID: " + messageId);
        } 
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE failure when updating delivery time."
                    + " user: " + remoteEntity + ", message ID: " + messageId);
        }

        return rowsUpdated;
    }

    /**
     * Overwrites the time that the server received a room message.
     * Also appends the room occupant/user ID to the message's room user ids, if not yet present.
     *
     * @param room The room to which the message belongs
     * @param remoteEntity The room occupant user id to record for the message
     * @param messageId The message ID whose delivery time should be overwritten
     * @param deliveryTime The time (in milliseconds since 1.1.1970 in GMT/UTC) the server received the message.
     * @return 1 on success or -1 on failure.
     */
    public int updateRoomDeliveryTime(String room, String remoteEntity, String messageId, long deliveryTime) {
        int rowsUpdated = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder();
            rawQueryBuilder.setLength(0);
            // The room_user_id column holds a '|'-separated list of occupant ids. The CASE sets it
            // to the occupant id when it is NULL. It appends "|id" when REPLACE removes nothing
            // from the '|'-wrapped list, meaning the id is not yet one of its entries, and
            // otherwise leaves it unchanged. Example: "alice|bob" with "carol" becomes
            // "alice|bob|carol", "alice|bobby" with "bob" becomes "alice|bobby|bob", and
            // "alice|bob" with "bob" stays as it is.
            rawQueryBuilder.append("UPDATE").append(" ").append(CHAT_MESSAGE_TABLE)
                    .append(" SET ").append(DELIVERY_TIME_ATTRIBUTE)
                    .append(" = ").append(deliveryTime).append(", ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID)
                    .append(" = (CASE WHEN ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID).append(" IS NULL THEN '")
                    .append(escapeSql(remoteEntity)).append("' WHEN REPLACE('|' || ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID)
                    .append(" || '|', '|").append(escapeSql(remoteEntity)).append("|', '') = '|' || ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID).append(" || '|'")
                    .append(" THEN ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID).append(" || '|")
                    .append(escapeSql(remoteEntity)).append("' ELSE ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID).append(" END)")
                    .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = '").append(escapeSql(room)).append("'")
                    .append(" AND ").append(CHAT_MESSAGE_COLUMN_MESSAGE_ID).append(" = '").append(escapeSql(messageId)).append("';")
            ;
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            long startTime = System.currentTimeMillis();
            db.execSQL(rawQueryBuilder.toString());
            // execSQL reports no row count, so 1 only means the statement ran without an
            // exception, not that a matching message row existed.
            rowsUpdated = 1;
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE execution time: "
                    + (System.currentTimeMillis() - startTime));
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Delivery time updated for " + rowsUpdated
                    + " message(s). room: " + room + ", message ID: " + messageId + ", roomUserId: " + remoteEntity);
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE failure when updating delivery time."
                    + " room: " + room + ", message ID: " + messageId + ", roomUserId: " + remoteEntity);
        }
        return rowsUpdated;
    }

    /**
     * Updates the information about a "file" message: the delivery time and the new values for the "attr1" and
     * "attr2" columns, each only when not null.
     *
     * @param rowId The row ID within the Chat database
     * @param deliveryTime The message delivery time, overrides local clock for displaying time to the user
     * @param attr1Value New value for the CHAT_MESSAGE_COLUMN_MEDIA_INFO field, or null to keep it
     * @param newAttr2Value New value for the CHAT_MESSAGE_COLUMN_MEDIA_LOCATION field (file path of an image or video), or null to keep it
     * @return The number of rows updated. Will return -1 if there was an exception updating or deleting rows.
     */
    public int updateFileMessage(long rowId, Long deliveryTime, String attr1Value, String newAttr2Value) {
        int numRowsModified = -1;
        
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // only add delivery time if non-null
            if (deliveryTime != null) {
                values.put(DELIVERY_TIME_ATTRIBUTE, deliveryTime);
            }
            if (attr1Value != null) {
                values.put(CHAT_MESSAGE_COLUMN_MEDIA_INFO, attr1Value);
            }
            if (newAttr2Value != null) {
                values.put(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION, newAttr2Value);
            }
            
            String whereClause = CHAT_MESSAGE_COLUMN_ID + " = ?";
            String[] whereArgs = new String[] { String.valueOf(rowId) };
            
            long startTime = System.currentTimeMillis();
            numRowsModified = db.update(CHAT_MESSAGE_TABLE, values, whereClause, whereArgs);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE execution time: " + (System.currentTimeMillis() - startTime));
        } 
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE failure when updating file message state."
                    + " row ID: " + rowId);
        }
        
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Row ID:" + rowId 
                + (deliveryTime != null ? ", dt:" + deliveryTime : "")
                + (attr1Value != null ? ", newVar1Value:" + attr1Value : "")
                + (newAttr2Value != null ? ", newVar2Value:" + newAttr2Value : ""));
        
        return numRowsModified;
    }

    /**
     * Updates the information about a message, optionally updating the msg field or var1 field.
     * @param rowId The row ID within the Chat database
     * @param messageValue Value to set the 'msg' field of the message.  OK to pass null if not updating this field.
     * @param attr1Value Value to set the CHAT_MESSAGE_COLUMN_MEDIA_INFO field of the message.  OK to pass null if not updating this field.
     * @return The number of rows updated. Will return -1 if there was an exception updating or deleting rows.
     */
    public int updateMessageRecord(long rowId, String messageValue, String attr1Value) {
        int numRowsModified = -1;

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // As in updateFileMessage, passing null for both values makes the update empty and it
            // is rejected.
            if (messageValue != null) {
                values.put(CHAT_MESSAGE_COLUMN_MSG, messageValue);
            }
            if (attr1Value != null) {
                values.put(CHAT_MESSAGE_COLUMN_MEDIA_INFO, attr1Value);
            }

            String whereClause = CHAT_MESSAGE_COLUMN_ID + " = ?";
            String[] whereArgs = new String[] { String.valueOf(rowId) };

            long startTime = System.currentTimeMillis();
            numRowsModified = db.update(CHAT_MESSAGE_TABLE, values, whereClause, whereArgs);
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE execution time: " + (System.currentTimeMillis() - startTime));
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE failure when updating message record."
                    + " row ID: " + rowId);
        }

        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Row ID:" + rowId
                + (messageValue != null ? ", msg:" + messageValue : "")
                + (attr1Value != null ? ", newVar1Value:" + attr1Value : ""));

        return numRowsModified;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // All tables and indices are created in one transaction, so a failure leaves none of them
        // behind. When onUpgrade calls this method, it runs nested inside that upgrade's
        // transaction.
        try {
            // wrap the schema creation within a transaction
            sqLiteDatabase.beginTransaction();

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + sqLiteDatabase.getPath());
            
            StringBuilder rawQueryBuilder = new StringBuilder()
            .append("CREATE TABLE ").append(CHAT_MESSAGE_TABLE)
            .append(" (")                          .append(CHAT_MESSAGE_COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append(CHAT_MESSAGE_COLUMN_USER)      .append(" TEXT, ")
            .append(CHAT_MESSAGE_COLUMN_INCOMING)  .append(" INTEGER, ")
            .append(CHAT_MESSAGE_COLUMN_MESSAGE_ID).append(" TEXT, ")
            .append(CHAT_MESSAGE_COLUMN_MSG)       .append(" TEXT, ")
            .append(TIMESTAMP_ATTRIBUTE)           .append(" INTEGER, ")
            .append(DELIVERY_TIME_ATTRIBUTE)       .append(" INTEGER, ")
            .append(CHAT_MESSAGE_COLUMN_UNREAD)    .append(" INTEGER, ")
            .append(CHAT_MESSAGE_COLUMN_MEDIA_INFO)                     .append(" TEXT, ")
            .append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION)                     .append(" TEXT, ")
            
            // Geoloc lat/lon info
            .append(CHAT_MESSAGE_COLUMN_GEOLOC)    .append(" TEXT, ")
            // Occupant user id for rooms
            .append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID).append(" TEXT);");

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            sqLiteDatabase.execSQL(rawQueryBuilder.toString());
    
            // Create indices for the two main search fields: user and timestamp
            rawQueryBuilder.setLength(0);
            // These indices serve the "user = ?" filters and the "ORDER BY timestamp" used
            // throughout.
            rawQueryBuilder.append("CREATE INDEX ").append(CHAT_MESSAGE_TABLE).append("_user_idx ")
            .append("ON ").append(CHAT_MESSAGE_TABLE)
            .append(" (").append(CHAT_MESSAGE_COLUMN_USER).append(");");
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            sqLiteDatabase.execSQL(rawQueryBuilder.toString());
            
            rawQueryBuilder.setLength(0);
            rawQueryBuilder.append("CREATE INDEX ").append(CHAT_MESSAGE_TABLE).append("_timestamp_idx ")
            .append("ON ").append(CHAT_MESSAGE_TABLE)
            .append(" (").append(TIMESTAMP_ATTRIBUTE).append(");");
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            
            sqLiteDatabase.execSQL(rawQueryBuilder.toString());
            
            createRoomTables(rawQueryBuilder, sqLiteDatabase);

            // set transaction as successful before final commit
            sqLiteDatabase.setTransactionSuccessful();
        } 
        finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
        
        long startTime = System.currentTimeMillis();
        
        // Upgrade the database step by step
        try {
            // Upgrade from version 1 to version 2:
            //   - Add two columns, msg_id and delivery_time
            if (oldVersion == 1) {
                sqLiteDatabase.execSQL("ALTER TABLE " + CHAT_MESSAGE_TABLE + " ADD COLUMN " 
                        + CHAT_MESSAGE_COLUMN_MESSAGE_ID + " TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE " + CHAT_MESSAGE_TABLE + " ADD COLUMN " 
                        + DELIVERY_TIME_ATTRIBUTE + " INTEGER;");

                ++oldVersion;
            }

            // Upgrade from version 2 to version 3:
            //   - Add two columns, var1 and var2
            if (oldVersion == 2) {
                sqLiteDatabase.execSQL("ALTER TABLE " + CHAT_MESSAGE_TABLE + " ADD COLUMN " 
                        + CHAT_MESSAGE_COLUMN_MEDIA_INFO + " TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE " + CHAT_MESSAGE_TABLE + " ADD COLUMN " 
                        + CHAT_MESSAGE_COLUMN_MEDIA_LOCATION + " TEXT;");
                
                ++oldVersion;
            }

            // Upgrade from version 3 to version 4:
            //   - Modify the var1 entries to include information about the media type
            if (oldVersion == 3) {
                // This must run after the 2→3 step, because it reads the var1 and var2 columns
                // added there.
                backfillMediaTypes(sqLiteDatabase);
                 
                ++oldVersion;
            }
            
            // Upgrade from version 4 to version 5:
            //   - Add one column, geoloc
            if (oldVersion == 4) {
                sqLiteDatabase.execSQL("ALTER TABLE " + CHAT_MESSAGE_TABLE + " ADD COLUMN " 
                        + CHAT_MESSAGE_COLUMN_GEOLOC + " TEXT;");
                
                ++oldVersion;
            }

            // Upgrade from version 5 to version 6:
            //    - Add one column, room_user_id
            //    - Create the rooms and room_occupants tables
            if (oldVersion == 5) {
                sqLiteDatabase.execSQL("ALTER TABLE " + CHAT_MESSAGE_TABLE + " ADD COLUMN "
                        + CHAT_MESSAGE_COLUMN_ROOM_USER_ID + " TEXT;");
                createRoomTables(new StringBuilder(), sqLiteDatabase);
                ++oldVersion;
            }

            // If the database version is still different after doing all the upgrades, then we don't know how to
            // upgrade from this version. Drop the messages table and recreate the schema.
            if (oldVersion != DATABASE_VERSION) {
                Log.w(TAG, "Need to recreate Chat schema because of unknown Chat database version: " + oldVersion);

                dropMessagesTable(sqLiteDatabase);
                onCreate(sqLiteDatabase);
            }
        } 
        catch (SQLException e) {
            // If an exception happens during the upgrade, drop the messages table and recreate the schema.
            Log.w(TAG, "onUpgrade: SQLException, recreating db. ", e);

            Log.w(TAG, "(oldVersion was " + oldVersion + ")");

            // Only the messages table is dropped before onCreate runs again, and the room tables
            // are not dropped here.
            dropMessagesTable(sqLiteDatabase);
            onCreate(sqLiteDatabase);
        }
        
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Database upgrade time: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Updates the timestamp associated with a chat message.
     *
     * @param remoteEntity Remote entity for whom this message is relevant. i.e. for incoming messages, the sender. For
     *      outgoing messages, the recipient.
     * @param messageId The message ID whose timestamp should be overwritten
     * @param timestamp The time in milliseconds (since 1.1.1970) at which the message was sent or received.
     * @return 1 on success or -1 on failure.
     */
    public int updateMessageTimestamp(String remoteEntity, String messageId, long timestamp) {
        int rowsUpdated = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder();
            rawQueryBuilder.setLength(0);
            // Along with the new timestamp, a delivery_time of 0 is turned into NULL and any other
            // value is kept. MAX() in getLatestTime skips NULLs, so a 0 written by insertMessage
            // does not count as an activity time.
            rawQueryBuilder.append("UPDATE").append(" ").append(CHAT_MESSAGE_TABLE)
                    .append(" SET ").append(TIMESTAMP_ATTRIBUTE)
                    .append(" = ").append(timestamp).append(", ").append(DELIVERY_TIME_ATTRIBUTE)
                    .append(" = (CASE WHEN ").append(DELIVERY_TIME_ATTRIBUTE).append(" = 0 THEN NULL")
                    .append(" ELSE ").append(DELIVERY_TIME_ATTRIBUTE).append(" END) ")
                    .append("WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = '").append(escapeSql(remoteEntity)).append("'")
                    .append(" AND ").append(CHAT_MESSAGE_COLUMN_MESSAGE_ID).append(" = '").append(escapeSql(messageId)).append("';")
            ;
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            long startTime = System.currentTimeMillis();
            db.execSQL(rawQueryBuilder.toString());
            // As in updateRoomDeliveryTime, 1 only means no exception was thrown; zero matching
            // rows also gives 1.
            rowsUpdated = 1;
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE execution time: "
                    + (System.currentTimeMillis() - startTime));
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Message time updated. user: " + remoteEntity
                    + ", message ID: " + messageId);
        }
        catch (SQLiteException e) {
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " UPDATE failure when updating message time."
                    + " user: " + remoteEntity + ", message ID: " + messageId);
        }
        return rowsUpdated;
    }

    /**
     * Updates an occupant's affiliation in a room.
     * @param userId The user id of the occupant
     * @param affiliation The occupants new affiliation
     * @param roomId The room id of the room the occupant is a member of.
     * @return rowsUpdated, -1 on exception
     */
    public int updateRoomOccupantAffiliation(String userId, String affiliation, String roomId) {
        int rowsUpdated;
        long startTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues content = new ContentValues();
            content.put(CHAT_ROOM_OCCUPANT_COLUMN_AFFILIATION, affiliation);
            String whereClause = CHAT_ROOM_OCCUPANT_COLUMN_OCCUPANT_ID + " = ? AND "
                    + CHAT_ROOM_OCCUPANT_COLUMN_ROOM_ID + " = ?";
            String[] whereArgs = new String[] { userId,  roomId };
            rowsUpdated = db.update(CHAT_ROOM_OCCUPANT_TABLE, content, whereClause, whereArgs);
        }
        catch (Exception e) {
            Log.w(TAG, Thread.currentThread() + " Exception updating row in " + CHAT_ROOM_OCCUPANT_TABLE
                    + " table. ", e);
            rowsUpdated = -1;
        }
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + CHAT_ROOM_OCCUPANT_TABLE + " table "
                + "UPDATE | rowsUpdated: " + rowsUpdated + ", execution time: "
                + (System.currentTimeMillis() - startTime) + ", occupantId: " + userId + ", affiliation: "
                + affiliation + ", roomId: " + roomId);
        return rowsUpdated;
    }

    /**
     * Updates a room's name, subject and version.
     * @param roomId The room id of the room to be updated
     * @param roomName The room name of the room
     * @param roomSubject The room's subject
     * @param roomVersion The room version
     * @return rowsUpdated, -1 on exception
     */
    public int updateRoom(String roomId, String roomName, String roomSubject, String roomVersion) {
        int rowsUpdated;
        long startTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues content = new ContentValues();
            content.put(CHAT_ROOM_COLUMN_ROOM_NAME, roomName);
            content.put(CHAT_ROOM_COLUMN_SUBJECT, roomSubject);
            content.put(CHAT_ROOM_COLUMN_ROOM_VERSION, roomVersion);
            String whereClause = CHAT_ROOM_COLUMN_ROOM_ID + " = ?";
            String[] whereArgs = new String[] { roomId };
            rowsUpdated = db.update(CHAT_ROOM_TABLE, content, whereClause, whereArgs);
        }
        catch (Exception e) {
            Log.w(TAG, Thread.currentThread() + " Exception updating row in " + CHAT_ROOM_TABLE
                    + " table. ", e);
            rowsUpdated = -1;
        }
        if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + CHAT_ROOM_TABLE + " table "
                + "UPDATE | rowsUpdated: " + rowsUpdated + ", execution time: "
                + (System.currentTimeMillis() - startTime) + ", roomId: " + roomId + ", roomName: " + roomName
                + ", roomSubject: " + roomSubject + ", roomVersion: " + roomVersion);
        return rowsUpdated;
    }

    /**
     * Returns a cursor positioned to the start of the chat room occupants.
     * @return The cursor, or null if there was an exception
     */
    public Cursor getCursorForChatRoomOccupants() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder rawQueryBuilder = new StringBuilder()
                    .append("SELECT ").append(CHAT_ROOM_OCCUPANT_COLUMN_OCCUPANT_ID).append(", ")
                        .append(CHAT_ROOM_OCCUPANT_COLUMN_AFFILIATION).append(", ")
                        .append(CHAT_ROOM_OCCUPANT_COLUMN_ROOM_ID)
                    .append(" FROM ").append(CHAT_ROOM_OCCUPANT_TABLE);

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " getCursorForChatRoomOccupants() "
                    + rawQueryBuilder.toString());
            long startTime = System.currentTimeMillis();
            cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            // getCount() runs the query right away, so the logged time covers the real query
            // execution. The caller owns the returned cursor and must close it.
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread()
                    + " getCursorForChatRoomOccupants() SELECT execution time: "
                    + (System.currentTimeMillis() - startTime) + ", cursor.getCount() => " + msgCount);
        }
        catch (SQLiteException e) {

        }
        return cursor;
    }

    /**
     * Returns a cursor positioned to the start of the chat rooms.
     * @return The cursor, or null if there was an exception
     */
    public Cursor getCursorForChatRooms() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder rawQueryBuilder = new StringBuilder()
                    .append("SELECT ").append(CHAT_ROOM_COLUMN_ROOM_ID).append(", ")
                    .append(CHAT_ROOM_COLUMN_ROOM_NAME).append(", ")
                    .append(CHAT_ROOM_COLUMN_SUBJECT).append(", ")
                    .append(CHAT_ROOM_COLUMN_ROOM_VERSION)
                    .append(" FROM ").append(CHAT_ROOM_TABLE);

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " getCursorForChatRooms() "
                    + rawQueryBuilder.toString());
            long startTime = System.currentTimeMillis();
            // The caller owns the returned cursor and must close it. A null result means the query
            // failed.
            cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " getCursorForChatRooms() SELECT execution time: "
                    + (System.currentTimeMillis() - startTime) + ", cursor.getCount() => " + msgCount);
        }
        catch (SQLiteException e) {

        }
        return cursor;
    }

    /**
     * Returns a Cursor positioned at the start of the message records for a given remote user.
     * This method looks for messages with a matching remoteEntity in the Chat database.
     * 
     * @param remoteEntity The remote user being searched for
     * @return a cursor over the matching message rows. Will return null if there was an exception running the query.
     */
    public Cursor getMessagesCursor(String remoteEntity) {
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT _id, ").append(CHAT_MESSAGE_COLUMN_INCOMING).append(", ").append(CHAT_MESSAGE_COLUMN_MSG)
                    .append(", ").append(TIMESTAMP_ATTRIBUTE).append(", ").append(DELIVERY_TIME_ATTRIBUTE)
                    .append(", ").append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(", ").append(CHAT_MESSAGE_COLUMN_GEOLOC)
                    .append(", ").append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID)
                .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = ?")
                .append(" ORDER BY ").append(TIMESTAMP_ATTRIBUTE);

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString()
                    + " (? = " + remoteEntity + ")");
            long startTime = System.currentTimeMillis();
            // The rows are ordered oldest first and do not include var2; getMessageCursor returns
            // var2 for a single row.
            cursor = db.rawQuery(rawQueryBuilder.toString(), new String[] { remoteEntity });
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount);
        } 
        catch (SQLiteException e) {
            
        }
        
        return cursor;
    }
    
    /**
     * Returns a Cursor positioned at the start of the conversation records (message records, grouped by remote entity).
     * <p/>
     * Retrieves a Cursor over the most recent messages in each distinct conversation, sorted by the timestamp.
     * This method will look for chat messages with matching remoteEntity in the Chat database and group the result by
     * their remoteEntity.
     *
     * @return a cursor over the conversation rows. Will return null if there was an exception running the query.
     */
    public Cursor getConversationsCursor() {
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            
            // The join keeps, for each user, the rows whose timestamp equals that user's
            // MAX(timestamp). Two messages with the same latest timestamp therefore give two rows
            // for that user. msg_cnt and unread_cnt count all of the user's messages.
            StringBuilder rawQueryBuilder = new StringBuilder()
            .append("SELECT _id, ").append(CHAT_MESSAGE_TABLE).append(".").append(CHAT_MESSAGE_COLUMN_USER)
            .append(", ").append(CHAT_MESSAGE_COLUMN_MSG).append(" as latest_msg, latest_timestamp, msg_cnt, unread_cnt, ")
            .append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(" as latest_var1")
            .append(" FROM ").append(CHAT_MESSAGE_TABLE)
            .append(" INNER JOIN")
            .append(" (SELECT ").append(CHAT_MESSAGE_COLUMN_USER)
            .append(", MAX(")   .append(TIMESTAMP_ATTRIBUTE).append(") as latest_timestamp,")
            .append(" COUNT(*) as msg_cnt, SUM(" + CHAT_MESSAGE_COLUMN_UNREAD + ")" + " as unread_cnt FROM ")
                                .append(CHAT_MESSAGE_TABLE)
                                .append(" GROUP BY ").append(CHAT_MESSAGE_COLUMN_USER).append(") msg_groups")
            .append(" ON ").append(CHAT_MESSAGE_TABLE).append(".").append(CHAT_MESSAGE_COLUMN_USER)
                            .append(" = msg_groups.").append(CHAT_MESSAGE_COLUMN_USER)
                      .append(" AND ").append(CHAT_MESSAGE_TABLE).append(".").append(TIMESTAMP_ATTRIBUTE)
                            .append(" = msg_groups.latest_timestamp")
              .append(" ORDER BY latest_timestamp DESC");

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString());
            long startTime = System.currentTimeMillis();
            cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount);
        } 
        catch (SQLiteException e) {
        }
        
        return cursor;
    }
    
    /**
     * Returns a Cursor positioned at the start of the image message records for a given remote user.
     * This method will look for image messages with a matching remoteEntity in the Chat 
     * database.
     * 
     * @param remoteEntity The remote user being searched for
     * @return a cursor over the matching image message rows. Will return null if there was an exception running the
     *          query.
     */
    public Cursor getImageMessagesCursor(String remoteEntity) {
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT _id, ").append(CHAT_MESSAGE_COLUMN_INCOMING).append(", ")
                    .append(CHAT_MESSAGE_COLUMN_MSG).append(", ")
                    .append(DELIVERY_TIME_ATTRIBUTE).append(", ")
                    .append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION)
                .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_USER).append(" = ?")
                .append(" AND ").append(CHAT_MESSAGE_COLUMN_MEDIA_INFO).append(" LIKE 'image%'")
                .append(" ORDER BY ").append(TIMESTAMP_ATTRIBUTE);

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString()
                    + " (? = " + remoteEntity + ")");
            long startTime = System.currentTimeMillis();
            cursor = db.rawQuery(rawQueryBuilder.toString(), new String[] { remoteEntity });
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount);
        } 
        catch (SQLiteException e) {
            
        }
        
        return cursor;
    }
    
    /**
     * Returns a Cursor positioned at the message record for a given row ID.
     * 
     * @param rowId The rowId to look for 
     * @return a cursor over the matching message row. Will return null if there was an exception running the query.
     */
    public Cursor getMessageCursor(long rowId) {
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT ")
                .append(CHAT_MESSAGE_COLUMN_INCOMING).append(", ")
                .append(CHAT_MESSAGE_COLUMN_MSG).append(", ")
                .append(TIMESTAMP_ATTRIBUTE).append(", ")
                .append(DELIVERY_TIME_ATTRIBUTE).append(", ")
                .append(CHAT_MESSAGE_COLUMN_MEDIA_LOCATION)
                .append(" FROM ").append(CHAT_MESSAGE_TABLE)
                .append(" WHERE ").append(CHAT_MESSAGE_COLUMN_ID).append(" = ?");

            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " " + rawQueryBuilder.toString()
                    + " (? = " + rowId + ")");
            long startTime = System.currentTimeMillis();
            // The _id is bound as text; SQLite converts it for the comparison with the INTEGER
            // key. No row matching gives an empty cursor, not null.
            cursor = db.rawQuery(rawQueryBuilder.toString(), new String[] { Long.toString(rowId) });
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " SELECT execution time: " + (System.currentTimeMillis() - startTime)
                    + ", cursor.getCount() => " + msgCount);
        } 
        catch (SQLiteException e) {
        }
        
        return cursor;
    }
    
    /**
     * Returns a Cursor positioned at the start of unread messages.
     * @return  a cursor over the unread message rows. Will return null if there was an exception running the query.
     */
    public Cursor getCursorForUnreadMessages() {
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder rawQueryBuilder = new StringBuilder()
                .append("SELECT ")
                .append(CHAT_MESSAGE_COLUMN_USER).append(", ")
                .append(CHAT_MESSAGE_COLUMN_MESSAGE_ID).append(", ").append(CHAT_MESSAGE_COLUMN_MSG).append(", ")
                .append(TIMESTAMP_ATTRIBUTE).append(", ")
                .append(CHAT_MESSAGE_COLUMN_ROOM_USER_ID)
                .append(" FROM ").append(CHAT_MESSAGE_TABLE).append(" WHERE ").append(CHAT_MESSAGE_COLUMN_UNREAD)
                .append(" = 1");
            
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " getCursorForUnreadMessages() " + rawQueryBuilder.toString());
            long startTime = System.currentTimeMillis();
            // Rows from every conversation and room are returned, with no ordering.
            cursor = db.rawQuery(rawQueryBuilder.toString(), null);
            int msgCount = cursor.getCount();
            if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " getCursorForUnreadMessages() SELECT execution time: "
                    + (System.currentTimeMillis() - startTime) + ", cursor.getCount() => " + msgCount);
        } 
        catch (SQLiteException e) {
        }
        
        return cursor;
    }
}
