/*
 * Runs chat messaging for the app over one shared XMPP connection. It sends one-to-one and group
 * messages, chat states, delivery receipts, last-activity queries and roster subscriptions, and it
 * answers last-activity requests using a time kept in SharedPreferences. A listener on incoming
 * stanzas and a listener on outgoing stanzas feed Message stanzas into two queues. Incoming
 * messages are first dropped if they are group echoes or repeated stanza IDs. A worker thread per
 * queue parses receipts, timestamps, out-of-band URLs, stickers and geolocation, stores each
 * message through ChatDatabaseHelper and sends a fresh Cursor to the Handler registered for that
 * remote entity. addListeners must be called on a connection before any of its stanzas reach these
 * queues.
 */
package com.ixvaza.android.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.chat.rooms.Room;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.util.EventLogger;
import com.ixvaza.android.util.FileUtil;
import com.ixvaza.android.util.StorageUtil;
import com.ixvaza.android.xmpp.JidUtils;
import com.ixvaza.android.xmpp.XmppManager;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppDateTime;

/**
 * Used to carry out various activities and store data relevant to chat communications.
 */
public class DalChatManager
{
    private static final String TAG = "DalChatManager";

    /**
     * Maps a remote entity's localpart to the Handler that gets its cursors, presences and chat
     * states. The map is created on the first addHandler call and guarded by this object's
     * monitor. When an entity has a Handler, new incoming messages from it are stored as read.
     */
    private Map<String, Handler> handlers;

    private Context context;

    /**
     * One handler object is kept for the instance's lifetime, so removeListeners can unregister
     * the same object that addListeners registered.
     */
    private LastActivityHandler lastActivityHandler;

    /**
     * Incoming stanzas go to stanzaListener. Outgoing stanzas go to stanzaSendingListener, which
     * lets the app's own sent messages be stored by the same code path as received ones.
     */
    private StanzaListener stanzaListener;
    private StanzaSendingListener stanzaSendingListener;

    /**
     * Incoming and outgoing messages have separate processors, each with its own queue and worker
     * thread. Order is kept within each direction but not between the two directions.
     */
    private MessageProcessor incomingProcessor;
    private MessageProcessor outgoingProcessor;

    /**
     * Holds the last chat state received from each entity; handleChatState writes it.
     * sendChatState sends nothing to an entity that has no entry here.
     */
    private Map<String, ChatState> incomingChatStates;
    /**
     * Holds the last chat state sent to each entity. A repeat of the same state is skipped, and
     * successful message sends record it as active.
     */
    private Map<String, ChatState> sentChatStates;

    /**
     * Registered once, on the first call to broadcastIncomingMessage, and never unregistered in
     * this class.
     */
    private ChatMessageReceiver chatMessageReceiver;

    /**
     * These three processors are created lazily on first use by storeMediaInfo, storeLocation and
     * storeAttachment, and are reused after that.
     */
    private FileDownloadProcessor mediaInfoStore;
    private MapDataDownloadProcessor locationStore;
    private StickerDownloadProcessor attachmentStore;

    /**
     * The static instance only ever holds the application context, which getInstance passes in, so
     * no Activity is kept alive through it.
     */
    @SuppressLint("StaticFieldLeak")
    private static DalChatManager instance;

    /**
     * Records the stanza IDs of incoming messages already queued. Live delivery and archive (MAM)
     * replay both go through handleIncomingMessage, so this catches a stanza seen twice.
     */
    private MessageIdCache requestTracker;

    /**
     * ONLINE with a resource queries one full JID; OFFLINE, or ONLINE without a resource, queries
     * the bare JID.
     */
    public enum LastActivityQueryType
    {
        ONLINE,
        OFFLINE
    }

    /**
     * Private, so the singleton is only reached through getInstance. The listeners and processors
     * are built here once, so every connection shares the same queues and dedup cache.
     */
    private DalChatManager(Context context)
    {
        this.context = context;

        this.stanzaListener = new StanzaListener();
        this.stanzaSendingListener = new StanzaSendingListener();
        // Matches get-type IQs whose child is <query xmlns='jabber:iq:last'>; the async mode lets
        // Smack answer them off the connection's reader thread.
        this.lastActivityHandler = new LastActivityHandler("query", "jabber:iq:last", IQ.Type.get, IQRequestHandler.Mode.async);
        this.incomingProcessor = new MessageProcessor("INCOMING");
        this.outgoingProcessor = new MessageProcessor("OUTGOING");
        this.incomingChatStates = new HashMap<String, ChatState>();
        this.sentChatStates = new HashMap<String, ChatState>();
        this.mediaInfoStore = null;
        this.locationStore = null;
        this.attachmentStore = null;
        this.requestTracker = new MessageIdCache();
    }

    /**
     * The instance must be retrieved via this method. Upon the first call, the instance is
     * created. Subsequent calls retrieve the previously created instance.
     */
    public static synchronized DalChatManager getInstance(Context context)
    {
        // The method is synchronized, so concurrent first calls create only one instance. After
        // the first call the context argument is ignored.
        if (instance == null)
        {
            instance = new DalChatManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Attaches both stanza listeners and the last-activity IQ handler to the given connection. A
     * null connection is ignored. Call removeListeners with the same connection before dropping
     * it, so the shared listener objects are detached.
     */
    public void addListeners(XMPPConnection connection)
    {
        if (connection != null)
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Adding stanza/packet listener to connection " + connection);
            }
            // Only Message, Presence and LastActivity stanzas pass this filter. The async
            // registration means processStanza runs on Smack's listener executor, not on the
            // reader thread.
            OrFilter listenerFilter = new OrFilter(new StanzaTypeFilter(Message.class), new StanzaTypeFilter(Presence.class));
            listenerFilter.addFilter(new StanzaTypeFilter(LastActivity.class));
            connection.addAsyncStanzaListener(stanzaListener, listenerFilter);

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Adding stanza/packet sending listener to connection " + connection);
            }
            // The sending side gets its own filter instance with the same three stanza types.
            OrFilter sendingListenerFilter = new OrFilter(new StanzaTypeFilter(Message.class), new StanzaTypeFilter(Presence.class));
            sendingListenerFilter.addFilter(new StanzaTypeFilter(LastActivity.class));
            connection.addStanzaSendingListener(stanzaSendingListener, sendingListenerFilter);

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Registering last activity IQ request handler with connection " + connection);
            }
            // After this, last-activity requests addressed to this client are answered by
            // LastActivityHandler instead of getting an error reply.
            connection.registerIQRequestHandler(lastActivityHandler);
        }
    }

    /**
     * Detaches exactly the objects that addListeners attached, because the fields hold the same
     * instances. A null connection is ignored.
     */
    public void removeListeners(XMPPConnection connection)
    {
        if (connection != null)
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Removing stanza/packet listener from connection " + connection);
            }
            connection.removeAsyncStanzaListener(stanzaListener);

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Removing stanza/packet sending listener from connection " + connection);
            }
            connection.removeStanzaSendingListener(stanzaSendingListener);

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Unregistering last activity IQ request handler from connection " + connection);
            }
            connection.unregisterIQRequestHandler(lastActivityHandler);
        }
    }

    /**
     * Keeps only one Handler per entity, so a second registration replaces the first.
     */
    public synchronized void addHandler(String remoteEntity, Handler handler)
    {
        if (this.handlers == null)
        {
            this.handlers = new HashMap<String, Handler>();
        }

        this.handlers.put(remoteEntity, handler);
    }

    /**
     * Once the Handler is removed, later incoming messages from this entity are stored as unread
     * and get no cursor updates.
     */
    public synchronized void removeHandler(String remoteEntity)
    {
        if (this.handlers != null)
        {
            this.handlers.remove(remoteEntity);
        }
    }

    /**
     * Takes the same monitor as addHandler and removeHandler. processMessage and the presence
     * branch of StanzaListener do the same lookup inline under this lock.
     */
    private Handler getHandler(String remoteEntity)
    {
        synchronized(this)
        {
            return (this.handlers != null) ? this.handlers.get(remoteEntity) : null;
        }
    }

    /**
     * Works out a message's send time in this order: urn:xmpp:delay, then the legacy
     * jabber:x:delay, then the urn:dingaling:server-time extension, then the device clock. For
     * example, a message replayed from the archive carries the delay that handleMamResult
     * attached, so it keeps its archived time rather than the time it was processed.
     */
    private long getMessageTime(Message message)
    {
        long messageTimeMillis;
        DelayInformation delayInformation = null;

        try
        {
            org.jivesoftware.smack.packet.ExtensionElement extension = message.getExtension("delay", "urn:xmpp:delay");
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "msg.getExtension(\"delay\", \"urn:xmpp:delay\"): " + extension);
            }
            // The instanceof check matters: an element with this name that was parsed into some
            // other class is treated as absent, and the legacy lookup is tried instead.
            if ((extension != null) && (extension instanceof DelayInformation))
            {
                // DelayInformation extension found.
                delayInformation = (DelayInformation) extension;
            }
            else
            {
                // DelayInformation extension not found. Check for old timestamp extension "x" with namespace "jabber:x:delay".
                extension = message.getExtension("x", "jabber:x:delay");
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "msg.getExtension(\"x\", \"jabber:x:delay\"): " + extension);
                }
                if ((extension != null) && (extension instanceof DelayInformation))
                {
                    // Timestamp extension found.
                    delayInformation = (DelayInformation) extension;
                }
            }

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "delayInformation: " + delayInformation);
            }
        }
        catch (Exception e)
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Exception getting delay information: " + e);
            }
        }

        // A delay element without a stamp is handled the same as a missing one.
        if ((delayInformation != null) && (delayInformation.getStamp() != null))
        {
            Date fromJidDate = delayInformation.getStamp();
            messageTimeMillis = fromJidDate.getTime();
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "   Originally sent (formatted):                    " + fromJidDate.toString());
            }
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "   Originally sent (milliseconds since epoch):     " + fromJidDate.getTime());
            }
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "   Current device time (milliseconds since epoch): " + System.currentTimeMillis());
            }
        }
        else
        {
            // Device time is the default. It is replaced only when a DalTimeExtension is present
            // and its stamp parses.
            messageTimeMillis = System.currentTimeMillis();

            try
            {
                // Check for time stamp extension
                org.jivesoftware.smack.packet.ExtensionElement timeExtension = message.getExtension("time", "urn:dingaling:server-time");

                if (timeExtension instanceof DalTimeExtension)
                {
                    DalTimeExtension dalTimeExtension = (DalTimeExtension) timeExtension;
                    // A stamp that fails to parse throws ParseException, which is caught below, so
                    // the device time set above stays.
                    Date fromJidDate = XmppDateTime.parseDate(dalTimeExtension.getStamp());
                    messageTimeMillis = fromJidDate.getTime();

                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, "   Originally sent (formatted):                    " + fromJidDate.toString());
                    }
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, "   Originally sent (milliseconds since epoch):     " + fromJidDate.getTime());
                    }
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, "   Current device time (milliseconds since epoch): " + System.currentTimeMillis());
                    }
                }
            }
            catch (ParseException pe)
            {
                if (DalApplication.DEBUG)
                {
                    Log.e(TAG, "Unable to parse dateTime created by device.");
                }
            }
            catch (Exception e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.e(TAG, "Exception processing timestamp extension.");
                }
            }
        }

        return messageTimeMillis;
    }

    /**
     * Returns true only for delivery receipts and DalSentReceipt messages, which processMessage
     * then does not store as content. A receipt request gets a receipt sent back, but the method
     * returns false because the request rides on a real message. dbUpdateDeliveryReceipt becomes
     * the Handler 'what' code: 1 after a delivery receipt, 0 after a sent receipt.
     */
    private boolean handleReceipt(String remoteEntity, String roomUserId, Message message, long messageTimeMillis, Handler handler)
    {
        boolean messageIsReceipt;

        long dbUpdateResult;
        int dbUpdateDeliveryReceipt;

        // Looks up the extension by namespace only, so it finds either the <request/> or the
        // <received/> element of urn:xmpp:receipts.
        org.jivesoftware.smack.packet.ExtensionElement extension = message.getExtension("urn:xmpp:receipts");
        if (extension != null)
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Delivery receipt packet extension XML: " + extension.toXML(null));
            }
            if (extension instanceof DeliveryReceiptRequest)
            {
                messageIsReceipt = false;
                dbUpdateResult = 0;
                dbUpdateDeliveryReceipt = 0;

                // A request with no stanza ID cannot be acknowledged, because the receipt must
                // name the ID it confirms.
                String messageId = message.getStanzaId();
                if (messageId != null)
                {
                    // The reply goes to the full sender JID. For group chats, sendDeliveryReceipt
                    // reduces it to the room's bare JID. The result code it returns is not used
                    // here.
                    sendDeliveryReceipt(messageId, message.getFrom(), message.getType());
                }
            }
            else if (extension instanceof DeliveryReceipt)
            {
                messageIsReceipt = true;
                dbUpdateResult = 0;
                dbUpdateDeliveryReceipt = 1;

                DeliveryReceipt deliveryReceipt = (DeliveryReceipt) extension;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Message is a delivery receipt. deliveryReceipt.getId() => " + deliveryReceipt.getId());
                }
                if (deliveryReceipt.getId() != null)
                {
                    // Group receipts update the room table and use roomUserId to identify which
                    // member confirmed delivery. One-to-one receipts update only the
                    // conversation's message row.
                    if (message.getType() == Message.Type.groupchat)
                    {
                        dbUpdateResult = ChatDatabaseHelper.getInstance(context).updateRoomDeliveryTime(remoteEntity, roomUserId, deliveryReceipt.getId(), messageTimeMillis);
                    }
                    else
                    {
                        dbUpdateResult = ChatDatabaseHelper.getInstance(context).updateDeliveryTime(remoteEntity, deliveryReceipt.getId(), messageTimeMillis);
                    }
                }
            }
            else
            {
                messageIsReceipt = false;
                dbUpdateResult = 0;
                dbUpdateDeliveryReceipt = 0;
            }
        }
        else
        {
            // Only checked when no urn:xmpp:receipts extension exists. It carries the ID of an
            // earlier message and a stamp, and the stamp replaces that message's stored timestamp.
            extension = message.getExtension("urn:dingaling:send-receipts");

            if (extension != null)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Sent receipt packet extension XML: " + extension.toXML(null));
                }
                if (extension instanceof DalSentReceipt)
                {
                    messageIsReceipt = true;
                    dbUpdateResult = 0;
                    dbUpdateDeliveryReceipt = 0;

                    DalSentReceipt sentReceipt = (DalSentReceipt) extension;
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, "Message is a sent receipt. sentReceipt.getId() => " + sentReceipt.getId() + ", sentReceipt.getStamp() => " + sentReceipt.getStamp());
                    }
                    // If the ID or the stamp is missing, the message still counts as a receipt, so
                    // it is not stored, but no row is changed.
                    if ((sentReceipt.getId() != null) && (sentReceipt.getStamp() != null))
                    {
                        Date sentReceiptDate;
                        try
                        {
                            sentReceiptDate = XmppDateTime.parseDate(sentReceipt.getStamp());
                        }
                        catch (ParseException pe)
                        {
                            if (DalApplication.DEBUG)
                            {
                                Log.e(TAG, "Failed to parse sent receipt timestamp. Using device time instead.");
                            }
                            // A stamp that cannot be parsed falls back to the current device time,
                            // so the row is still updated.
                            sentReceiptDate = new Date();
                        }

                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, "   Sent receipt time (formatted):                " + sentReceiptDate.toString());
                        }
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, "   Sent receipt time (milliseconds since epoch): " + sentReceiptDate.getTime());
                        }
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, "   Current time (milliseconds since epoch):      " + System.currentTimeMillis());
                        }

                        long receiptTimeMillis = sentReceiptDate.getTime();
                        dbUpdateResult = ChatDatabaseHelper.getInstance(context).updateMessageTimestamp(remoteEntity, sentReceipt.getId(), receiptTimeMillis);
                    }
                    else
                    {
                        dbUpdateResult = 0;
                    }
                }
                else
                {
                    messageIsReceipt = false;
                    dbUpdateResult = 0;
                    dbUpdateDeliveryReceipt = 0;
                }
            }
            else
            {
                messageIsReceipt = false;
                dbUpdateResult = 0;
                dbUpdateDeliveryReceipt = 0;
            }
        }

        // The Handler is notified only when a database row actually changed. The cursor it gets
        // reflects the new delivery time or timestamp.
        if ((dbUpdateResult > 0) && (handler != null))
        {
            sendCursorToHandler(remoteEntity, handler, dbUpdateDeliveryReceipt);
        }

        // Return indicating if the message that was processed was in fact a receipt.
        return messageIsReceipt;
    }

    /**
     * Queries every message for the entity and posts the Cursor as msg.obj with the given 'what'
     * code. The cursor is not closed here, so closing it is left to whoever handles the Message.
     * When the query returns null, nothing is posted.
     */
    private void sendCursorToHandler(String remoteEntity, Handler handler, int what)
    {
        Cursor cursor = ChatDatabaseHelper.getInstance(context).getMessagesCursor(remoteEntity);
        if (cursor != null)
        {
            handler.sendMessage(android.os.Message.obtain(handler, what, cursor));
        }
    }

    /**
     * Lets other classes push a fresh cursor for an entity after changing its messages. It does
     * nothing when no Handler is registered for that entity.
     */
    public void notifyCursor(String remoteEntity, int what)
    {
        Handler handler = getHandler(remoteEntity);
        if (handler != null)
        {
            sendCursorToHandler(remoteEntity, handler, what);
        }
    }

    /**
     * The download processor is created on first use and reused after that; each call queues one
     * download keyed by the stored message row.
     */
    public void storeMediaInfo(long messageRowId, String remoteEntity, long fileDownloadStatus, String fileDownloadMimeType, String fileDownloadUrl)
    {
        if (mediaInfoStore == null)
        {
            mediaInfoStore = new FileDownloadProcessor(context);
        }

        mediaInfoStore.queueDownload(messageRowId, remoteEntity, fileDownloadStatus, fileDownloadMimeType, fileDownloadUrl);
    }

    /**
     * Queues the stored geoloc XML for a message row. processMessage calls this only for messages
     * whose category is "location".
     */
    private void storeLocation(long messageRowId, String remoteEntity, String geolocXml)
    {
        if (locationStore == null)
        {
            locationStore = new MapDataDownloadProcessor(context);
        }

        locationStore.enqueue(messageRowId, remoteEntity, geolocXml);
    }

    /**
     * Queues a sticker download for a message row, using the key and path that
     * StorageUtil.parseStickerUri produced.
     */
    private void storeAttachment(long messageRowId, String remoteEntity, String stickerKey, String stickerPath)
    {
        if (attachmentStore == null)
        {
            attachmentStore = new StickerDownloadProcessor(context);
        }

        attachmentStore.enqueue(messageRowId, remoteEntity, stickerKey, stickerPath);
    }

    /**
     * Returns -2 when no network is available, -1 when there is no authenticated connection, 0
     * when sending throws, and 1 when the stanza was sent. The receipt gets its own new stanza ID
     * and refers to the acknowledged message only through messageId.
     */
    private int sendDeliveryReceipt(String messageId, Jid to, Message.Type messageType)
    {
        long startTime = System.currentTimeMillis();

        if (!NetworkStateMonitor.isNetworkAvailable(context))
        {
            return -2;
        }

        int resultCode = -1;

        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
        {
            try
            {
                Message message = new Message();
                message.setStanzaId();
                message.setFrom(connection.getUser());

                if (messageType == Message.Type.groupchat)
                {
                    // Group receipts go to the room's bare JID as groupchat with an empty body.
                    // handleIncomingMessage lets the room's echo of our own receipt through, so it
                    // can still be processed.
                    to = to.asBareJid();
                    message.setType(Message.Type.groupchat);
                    message.setBody("");
                }

                message.setTo(to);

                message.addExtension(new DeliveryReceipt(messageId));
                connection.sendStanza(message);

                resultCode = 1;
            }
            catch (Exception e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error sending message delivery receipt. Exception: " + e);
                }
                resultCode = 0;
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.sendMessageDeliveryReceipt() time: " + (System.currentTimeMillis() - startTime));
        }
        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.sendMessageDeliveryReceipt() resultCode: " + resultCode);
        }

        return resultCode;
    }

    /**
     * Stores seconds since the epoch, not milliseconds. LastActivityHandler subtracts this value
     * from the current time divided by 1000. apply() writes asynchronously, so a request that
     * arrives right away may still read the old value.
     */
    public static void setLastActiveTime(Context context, long lastActiveTimeSeconds)
    {
        SharedPreferences.Editor preferenceEditor = context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).edit();
        preferenceEditor.putLong("last_active_time_pref_key", lastActiveTimeSeconds);
        preferenceEditor.apply();

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalXMPP.asyncSetLastActiveTime() Last active time set to: " + lastActiveTimeSeconds);
        }
    }

    public int sendMessage(String messageBody, String stickerName, DalGeoLocation geoLocation, String remoteEntity)
    {
        long startTime = System.currentTimeMillis();
        int resultCode = -1;

        String msgType = "text";
        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
        {
            Room room = ChatRoomManager.getInstance(context).getRoom(remoteEntity);
            Message message = new Message();
            message.setStanzaId();
            message.setFrom(connection.getUser());
            // The type depends only on whether ChatRoomManager knows remoteEntity as a room. A
            // room's name and a contact's localpart are therefore looked up in the same way.
            message.setType((room == null) ? Message.Type.chat : Message.Type.groupchat);
            message.setBody(messageBody);
            if (room == null)
            {
                // Chat states go only to one-to-one chats, which matches sendChatState refusing
                // rooms.
                message.addExtension(new ChatStateExtension(ChatState.active));
            }
            // Delivery receipts are requested for one-to-one chats and for rooms of up to 10
            // members. For example, a 10-member room gets a request and an 11-member room does
            // not.
            if (room == null || room.getMemberCount() <= 10)
            {
                message.addExtension(new DeliveryReceiptRequest());
            }
            message.addExtension(new StandardExtensionElement("request", "urn:dingaling:send-receipts"));

            if (stickerName != null)
            {
                StandardExtensionElement.Builder builder = StandardExtensionElement.builder("x", "jabber:x:oob");
                builder.addElement("url", "sticker://" + stickerName);
                message.addExtension(builder.build());
                EventLogger.logAnalyticsEvent(context, context.getString(R.string.fa_event_sticker_sent), context.getString(R.string.fa_param_sticker_name), stickerName);
                msgType = "sticker";
            }

            if (geoLocation != null)
            {
                message.addExtension(toGeoLocation(geoLocation));
                // The analytics type becomes "location" only when the body is the marker
                // DAL_LOCATION_MSG (any case), the same marker processMessage uses to blank the
                // stored body.
                if ("DAL_LOCATION_MSG".equalsIgnoreCase(messageBody))
                {
                    msgType = "location";
                }
            }

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Sending message: " + message);
            }

            try
            {
                if (room == null)
                {
                    // Create chat.
                    EntityBareJid mucJid = JidCreate.entityBareFrom(remoteEntity + "@" + connection.getXMPPServiceDomain());
                    org.jivesoftware.smack.chat2.Chat chat = org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(connection).chatWith(mucJid);
                    chat.send(message);
                    // Recording active here means a later sendChatState(active) returns -3 instead
                    // of sending the state again.
                    sentChatStates.put(remoteEntity, ChatState.active);

                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " Message sent - chat object: " + chat);
                    }
                    resultCode = 1;
                }
                else
                {
                    // When the service domain cannot be resolved, nothing is sent and resultCode
                    // stays -1. The sticker and analytics steps after this block still run.
                    DomainBareJid mucLightService = MucLightUtils.resolveServiceDomain(connection);
                    if (mucLightService != null)
                    {
                        // Send group message.
                        EntityBareJid mucJid = JidCreate.entityBareFrom(remoteEntity + "@" + mucLightService);
                        MultiUserChatLight mucChat = MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(mucJid);
                        mucChat.sendMessage(message);
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, Thread.currentThread() + " Group message sent - " + mucChat);
                        }
                        resultCode = 1;
                    }
                }

                if (stickerName != null)
                {
                    // The sticker is marked recent only when no exception was thrown while
                    // sending.
                    StickerStore.markRecentSticker(context, stickerName);
                }

                EventLogger.logAnalyticsEvent(context, context.getString(R.string.fa_event_chat_msg_sent), context.getString(R.string.fa_param_chat_msg_type), msgType);
            }
            catch (Exception e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error sending message. " + e);
                }
                resultCode = 0;
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.asyncSendMessage() time: " + (System.currentTimeMillis() - startTime));
        }
        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.asyncSendMessage() resultCode: " + resultCode);
        }

        return resultCode;
    }

    /**
     * Checks run cheapest first, and each has its own code: -4 when the peer has never sent a chat
     * state, -3 when the state equals the last one sent, -2 when there is no network, -5 for
     * rooms, -1 when not connected, 0 when sending throws, and 1 when sent. For example, a peer
     * that never sent a chat state always gets -4, whatever the network state.
     */
    public int sendChatState(ChatState chatState, String remoteEntity)
    {
        int resultCode = -1;

        if (incomingChatStates.get(remoteEntity) == null)
        {
            // The remote client has not sent a chat state message yet.  In this case,
            // this client should avoid sending its own chat state message.
            resultCode = -4;
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.sendChatStateIfRequired() resultCode: " + resultCode);
            }
            return resultCode;
        }

        // chatState must not be null, because equals is called on it.
        if (chatState.equals(sentChatStates.get(remoteEntity)))
        {
            // There is no need to (re-)send the current chat state, as it hasn't changed
            // from the last one sent.
            resultCode = -3;
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.sendChatStateIfRequired() resultCode: " + resultCode);
            }
            return resultCode;
        }

        if (!NetworkStateMonitor.isNetworkAvailable(context))
        {
            // No point going any further as we are not connected.
            resultCode = -2;
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.sendChatStateIfRequired() resultCode: " + resultCode);
            }
            return resultCode;
        }

        Room room = ChatRoomManager.getInstance(context).getRoom(remoteEntity);
        if (room != null)
        {
            // Chat states are not sent to group chats.
            resultCode = -5;
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.sendChatStateIfRequired() resultCode: " + resultCode);
            }
            return resultCode;
        }

        // The timer starts only after the early returns, so the logged time covers only the send
        // attempt.
        long startTime = System.currentTimeMillis();
        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
        {
            try
            {
                // Create chat.
                EntityBareJid mucJid = JidCreate.entityBareFrom(remoteEntity + "@" + connection.getXMPPServiceDomain());
                org.jivesoftware.smack.chat2.Chat chat = org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(connection).chatWith(mucJid);

                Message message = new Message();
                message.setFrom(connection.getUser());
                message.setType(Message.Type.chat);
                message.setStanzaId();

                message.addExtension(new ChatStateExtension(chatState));
                chat.send(message);

                resultCode = 1;
                // The state is recorded only after a successful send, so a failed send is tried
                // again on the next call with the same state.
                sentChatStates.put(remoteEntity, chatState);
            }
            catch (Exception e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error sending chat state. " + e);
                }
                resultCode = 0;
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.sendChatStateIfRequired() time: " + (System.currentTimeMillis() - startTime));
        }
        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.sendChatStateIfRequired() resultCode: " + resultCode);
        }

        return resultCode;
    }

    /**
     * Returns the peer's LastActivity reply, or null when the connection is missing or
     * unauthenticated, the JID cannot be formed, the wait is interrupted, or the query fails or
     * gets no reply. Every failure is logged (in debug builds) rather than thrown.
     */
    public LastActivity requestLastActivity(String remoteEntity, Resourcepart remoteResource, LastActivityQueryType lastActivityQueryType)
    {
        long startTime = System.currentTimeMillis();
        LastActivity lastActivity = null;

        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
        {
            try
            {
                Jid remoteEntityJid;
                // A resource is used only for ONLINE queries, which target one particular client.
                // Any other case asks about the bare account.
                if (LastActivityQueryType.ONLINE.equals(lastActivityQueryType) && remoteResource != null)
                {
                    // Localpart.from throws XmppStringprepException for strings that are not valid
                    // localparts; the first catch below handles it.
                    remoteEntityJid = JidCreate.entityFullFrom(Localpart.from(remoteEntity), connection.getXMPPServiceDomain(), remoteResource);
                }
                else
                {
                    remoteEntityJid = JidCreate.entityBareFrom(Localpart.from(remoteEntity), connection.getXMPPServiceDomain());
                }

                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " Requesting last activity. Query type: " + lastActivityQueryType);
                }

                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " Requesting last activity. JID: " + remoteEntityJid);
                }

                lastActivity = sendLastActivityQuery(connection, remoteEntityJid);
            }
            catch (XmppStringprepException | InterruptedException e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error requesting last activity. " + e);
                }
            }
            catch (SmackException | XMPPException.XMPPErrorException e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error requesting last activity. Have you subscribed for presence? Is it still pending? " + e);
                }
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.requestLastActivity() time: " + (System.currentTimeMillis() - startTime));
        }
        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.requestLastActivity() lastActivity: " + lastActivity);
        }
        if (lastActivity != null)
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.requestLastActivity() lastActivity.toXML(null): " + lastActivity.toXML(null));
            }
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.requestLastActivity() lastActivity.getIdleTime(): " + lastActivity.getIdleTime());
            }
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " DalChatManager.requestLastActivity() lastActivity.getStatusMessage(): " + lastActivity.getStatusMessage());
            }
        }

        return lastActivity;
    }

    /**
     * Package-private. It fills in a Message the caller built. The caller supplies the stanza ID,
     * because this method never calls setStanzaId. Return codes match sendMessage: 1 sent, 0
     * exception, -1 not connected or group service unresolved.
     */
    int sendFileMessage(Message message, String messageBody, String fileDescription, String fileDownloadUrl, DalGeoLocation geoLocation2, String remoteEntity)
    {
        long startTime = System.currentTimeMillis();
        int resultCode = -1;

        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if ((connection == null) || !connection.isConnected() || !connection.isAuthenticated())
        {
            // Attempt a reconnect. The result is not awaited, so this send still fails
            // while the connection is down.
            DalAccount account = DalSessionManager.getInstance(context).getAccount();
            // Without a session account no reconnect is tried, and the call simply returns -1.
            if (account != null)
            {
                xmppManager.runCheckConnection(account, true);
            }
        }

        if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
        {
            Room room = ChatRoomManager.getInstance(context).getRoom(remoteEntity);
            message.setFrom(connection.getUser());
            message.setType((room == null) ? Message.Type.chat : Message.Type.groupchat);
            message.setBody(messageBody);
            if (room == null)
            {
                message.addExtension(new ChatStateExtension(ChatState.active));
            }
            if (room == null || room.getMemberCount() <= 10)
            {
                message.addExtension(new DeliveryReceiptRequest());
            }
            message.addExtension(new StandardExtensionElement("request", "urn:dingaling:send-receipts"));

            // The file URL always goes in jabber:x:oob. desc is added only when non-empty, and on
            // receipt processMessage uses desc as the stored body.
            StandardExtensionElement.Builder builder = StandardExtensionElement.builder("x", "jabber:x:oob");
            builder.addElement("url", fileDownloadUrl);
            if (!TextUtils.isEmpty(fileDescription))
            {
                builder.addElement("desc", fileDescription);
            }
            message.addExtension(builder.build());

            // A geolocation on a file message is stored with the row, but processMessage queues it
            // for location processing only when the body is the location marker.
            if (geoLocation2 != null)
            {
                message.addExtension(toGeoLocation(geoLocation2));
            }

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Sending message: " + message);
            }

            try
            {
                if (room == null)
                {
                    EntityBareJid mucJid = JidCreate.entityBareFrom(remoteEntity + "@" + connection.getXMPPServiceDomain());
                    org.jivesoftware.smack.chat2.Chat chat = org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(connection).chatWith(mucJid);
                    chat.send(message);
                    sentChatStates.put(remoteEntity, ChatState.active);
                    resultCode = 1;
                }
                else
                {
                    DomainBareJid mucLightService = MucLightUtils.resolveServiceDomain(connection);
                    if (mucLightService != null)
                    {
                        EntityBareJid mucJid = JidCreate.entityBareFrom(remoteEntity + "@" + mucLightService);
                        MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(mucJid).sendMessage(message);
                        resultCode = 1;
                    }
                }
            }
            catch (Exception e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error sending file message. " + e);
                }
                resultCode = 0;
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.sendFileMessageXmpp() time: " + (System.currentTimeMillis() - startTime));
        }
        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.sendFileMessageXmpp() resultCode: " + resultCode);
        }

        return resultCode;
    }

    /**
     * Synchronized, so two calls for the same entity cannot both add it to the roster. Default
     * contacts are skipped. All errors are logged and dropped, so the caller gets no signal of
     * failure.
     */
    public synchronized void checkRosterSubscription(String remoteEntity, String subscriptionNick)
    {
        if (DalContact.isDefaultContact(remoteEntity))
        {
            // Default contacts are not added to the roster here.
            return;
        }

        long startTime = System.currentTimeMillis();
        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
        {
            // The roster JID is built from the localpart and the connection's service domain, the
            // same way as when sending messages.
            String userJidStr = remoteEntity + "@" + connection.getXMPPServiceDomain();
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " Checking roster and subscription state for " + subscriptionNick + " (" + userJidStr + ")");
            }

            try
            {
                // Check for presence of user in roster.
                BareJid userJid = JidCreate.bareFrom(userJidStr);
                Roster roster = Roster.getInstanceFor(connection);

                if (roster.contains(userJid))
                {
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " In roster.");
                    }
                }
                else
                {
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " Not in roster, adding...");
                    }
                    // createEntry sends a roster set and waits for the server's reply. A null
                    // group list puts the contact in no group.
                    roster.createEntry(userJid, subscriptionNick, null);
                }

                // Subscribe to the user's presence if not already done so.
                RosterEntry rosterEntry = roster.getEntry(userJid);

                if (rosterEntry != null)
                {
                    RosterPacket.ItemType subscriptionType = rosterEntry.getType();

                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " Subscription type: " + subscriptionType);
                    }
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " Subscription pending: " + rosterEntry.isSubscriptionPending());
                    }
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " Can he see my presence: " + rosterEntry.canSeeMyPresence());
                    }
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " Can I see his presence: " + rosterEntry.canSeeHisPresence());
                    }

                    // A type of to or both means we already receive the contact's presence. With
                    // none or from, a subscribe presence is sent. For example, a freshly created
                    // entry of type none gets a request.
                    if (!(subscriptionType.equals(RosterPacket.ItemType.to)) && !(subscriptionType.equals(RosterPacket.ItemType.both)))
                    {
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, Thread.currentThread() + " Sending subscription request...");
                        }
                        Stanza presenceRequest = new Presence(Presence.Type.subscribe);
                        presenceRequest.setTo(userJid);
                        connection.sendStanza(presenceRequest);
                    }
                    else
                    {
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, Thread.currentThread() + " Subscription type already set correctly.");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error checking/fixing roster and subscription state. Exception: " + e);
                }
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.checkRosterAndSubscriptionState() time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Reads the roster's cached presence for the bare JID and does not wait for the network. It
     * returns null only when there is no connection or the JID cannot be formed.
     */
    public Presence getPresence(String remoteEntity)
    {
        long startTime = System.currentTimeMillis();
        Presence userPresence = null;
        XmppManager xmppManager = XmppManager.getInstance(context);
        XMPPConnection connection = xmppManager.getConnection();

        if (connection != null)
        {
            Roster roster = Roster.getInstanceFor(connection);

            try
            {
                EntityBareJid userJid = JidCreate.entityBareFrom(remoteEntity + "@" + connection.getXMPPServiceDomain());
                userPresence = roster.getPresence(userJid);
            }
            catch (XmppStringprepException e)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "Error retrieving remote user presence. Exception: " + e);
                }
            }
        }

        if (DalApplication.DEBUG)
        {
            Log.d(TAG, Thread.currentThread() + " DalChatManager.getPresence(): " + userPresence + ", retrieval time: " + (System.currentTimeMillis() - startTime));
        }

        return userPresence;
    }

    /**
     * The receiver is registered once with the application context. On API 33 and later it is
     * registered as not exported, so only this app's broadcasts reach it. The intent is restricted
     * to this package and sent as an ordered broadcast, so receivers run one at a time in priority
     * order.
     */
    public void broadcastIncomingMessage(String remoteEntity, String roomUserId, String messageBody, long messageTimeMillis, String messageId)
    {
        // Initialize the receiver.
        if (chatMessageReceiver == null)
        {
            chatMessageReceiver = new ChatMessageReceiver();
            // Intent filters for this receiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixvaza.android.ACTION_CHAT_MSG_RECEIVED");
            if (Build.VERSION.SDK_INT >= 33)
            {
                context.registerReceiver(chatMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(chatMessageReceiver, intentFilter);
            }
        }

        Intent intent = new Intent();
        intent.setAction("com.ixvaza.android.ACTION_CHAT_MSG_RECEIVED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("remote_entity", remoteEntity);
        intent.putExtra("room_user_id", roomUserId);
        intent.putExtra("message_body", messageBody);
        intent.putExtra("message_timestamp", messageTimeMillis);
        intent.putExtra("message_stanza_id", messageId);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Called from a MessageProcessor worker thread each time its queue runs empty. Unlike the
     * message broadcast, this intent is not limited to this package.
     */
    public void broadcastProcessedCounts(int processedMessagesCount, int processedContentMessageCount)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvaza.android.ACTION_MSGS_PROCESSED");
        intent.putExtra("msgs_processed", processedMessagesCount);
        intent.putExtra("content_msgs_processed", processedContentMessageCount);
        context.sendBroadcast(intent);
    }

    /**
     * Copies latitude and longitude always, and accuracy only when it is set. loc.getLocation()
     * must not be null.
     */
    static GeoLocation toGeoLocation(DalGeoLocation loc)
    {
        GeoLocation.Builder builder = GeoLocation.builder();
        builder.setLat(loc.getLocation().latitude);
        builder.setLon(loc.getLocation().longitude);

        if (loc.getAccuracy() != null)
        {
            builder.setAccuracy(loc.getAccuracy());
        }

        GeoLocation gl = builder.build();

        return gl;
    }

    /**
     * Gets the display name of a group chat or contact.
     */
    public static String getDisplayName(Context context, String remoteNickname)
    {
        // Room names take priority. When remoteNickname is not a known room, the contact name
        // lookup decides the result, which may be null.
        String result;
        Room groupChat = ChatRoomManager.getInstance(context).getRoom(remoteNickname);
        if (groupChat == null)
        {
            result = ContactManager.getInstance(context).getNameById(remoteNickname);
        }
        else
        {
            result = groupChat.getName();
        }

        return result;
    }

    /**
     * Maps a category string by its prefix; for example, "image/png" gives "image". Unmatched
     * values and null give null, so "location" gives null here.
     */
    public static String getMediaCategory(String fileDownloadMimeType)
    {
        String mediaCategory = null;
        if (fileDownloadMimeType != null)
        {
            if (fileDownloadMimeType.startsWith("image"))
            {
                mediaCategory = "image";
            }
            else if (fileDownloadMimeType.startsWith("video"))
            {
                mediaCategory = "video";
            }
            else if (fileDownloadMimeType.startsWith("audio"))
            {
                mediaCategory = "audio";
            }
            else if (fileDownloadMimeType.startsWith("no category"))
            {
                mediaCategory = "no category";
            }
        }

        return mediaCategory;
    }

    /**
     * Same mapping as getMediaCategory, plus "location". processMessage stores that category for
     * location messages.
     */
    public static String getMediaCategoryWithLocation(String fileDownloadMimeType)
    {
        String mediaCategory = null;
        if (fileDownloadMimeType != null)
        {
            if (fileDownloadMimeType.startsWith("image"))
            {
                mediaCategory = "image";
            }
            else if (fileDownloadMimeType.startsWith("video"))
            {
                mediaCategory = "video";
            }
            else if (fileDownloadMimeType.startsWith("audio"))
            {
                mediaCategory = "audio";
            }
            else if (fileDownloadMimeType.startsWith("no category"))
            {
                mediaCategory = "no category";
            }
            else if (fileDownloadMimeType.startsWith("location"))
            {
                mediaCategory = "location";
            }
        }
        return mediaCategory;
    }

    // Handles a Message Archive Management result
    void handleMamResult(org.jivesoftware.smackx.mam.element.MamElements.MamResultExtension mamResultExtension)
    {
        // A result without a forwarded element is ignored.
        Forwarded forwarded = mamResultExtension.getForwarded();
        if (forwarded != null)
        {
            // The list holds one forwarded element, so this yields at most one message. The return
            // inside the loop therefore only drops that single message when it is already stored.
            List<Message> forwardedMsgs = Forwarded.extractMessagesFrom(Collections.singletonList(forwarded));
            if (forwardedMsgs != null)
            {
                DelayInformation delayInfo = forwarded.getDelayInformation();
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG + " MAM", "<forwarded/> element contains " + forwardedMsgs.size() + " message(s).");
                }
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG + " MAM", "<forwarded/> element contains delay information with stamp: " + (delayInfo == null ? "null" : delayInfo.getStamp() + " (" + delayInfo.getStamp().getTime() + ")"));
                }

                for (Message msg : forwardedMsgs)
                {
                    // Check timestamp information of each message in the MAM message.
                    String remoteEntity = JidUtils.getLocalpartString(msg.getFrom());
                    // Messages whose sender has no localpart, or that have no stanza ID, are
                    // skipped, because both are needed to look up and store the row.
                    if ((remoteEntity != null) && (msg.getStanzaId() != null))
                    {
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG + " MAM", "MAM message: "
                                    + "\n   id:   " + msg.getStanzaId() + "\n   from: " + msg.getFrom()
                                    + "\n   to:   " + msg.getTo() + "\n   body: " + msg.getBody()
                                    + "\n   XML:  " + msg.toXML(null));
                        }

                        if (DeliveryReceipt.from(msg) == null)
                        {
                            // Only content messages are checked against the database. Archived
                            // content already stored is dropped here, before it can reach the
                            // dedup cache or the queue.
                            if (!ChatDatabaseHelper.getInstance(context).containsMessage(remoteEntity, msg.getStanzaId()))
                            {
                                if (DalApplication.DEBUG)
                                {
                                    Log.d(TAG + " MAM", "Message inside MAM message not in database. user/room: " + remoteEntity + ", msg_id: " + msg.getStanzaId());
                                }
                            }
                            else
                            {
                                if (DalApplication.DEBUG)
                                {
                                    Log.d(TAG + " MAM", "Message inside MAM message already in database. user/room: " + remoteEntity + ", msg_id: " + msg.getStanzaId());
                                }
                                return;
                            }
                        }
                        else
                        {
                            // Delivery receipts are not stored, so they are processed without a database check.
                            if (DalApplication.DEBUG)
                            {
                                Log.d(TAG + " MAM", "Message inside MAM message is a delivery receipt. user/room: " + remoteEntity + ", msg_id: " + msg.getStanzaId());
                            }
                        }

                        // Attaching the forwarded delay lets getMessageTime give the archived
                        // message its original send time instead of the time it was processed.
                        if (delayInfo != null)
                        {
                            // Cache the delay information in the message for it to be used
                            // by the asynchronous message handling process.
                            msg.addExtension(delayInfo);
                        }

                        // Run the message through the regular receive message procedure.
                        handleIncomingMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Records the peer's chat state and forwards it to the entity's Handler as 'what' 0 with the
     * ChatState as obj. Cursors and presences also arrive with 'what' 0, so a Handler must tell
     * them apart by the type of obj. Chat states from rooms are dropped, and unknown element names
     * are ignored.
     */
    private void handleChatState(String remoteEntity, Message message, Handler handler)
    {
        ChatState chatState;
        org.jivesoftware.smack.packet.ExtensionElement extension = message.getExtension("http://jabber.org/protocol/chatstates");
        if (DalApplication.DEBUG)
        {
            Log.d(TAG, "Chat state stanza extension: " + extension);
        }

        if (extension != null)
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "Chat state stanza extension XML: " + extension.toXML(null));
            }
            if (extension instanceof ChatStateExtension)
            {
                Room room = ChatRoomManager.getInstance(context).getRoom(remoteEntity);
                if (room != null)
                {
                    // Chat states for group chats are ignored.
                    Log.w(TAG, "Chat state received from remote client for a group chat, ignoring it. Tell the client to stop doing this.");
                    return;
                }
                // The element name is the state itself; for example, <composing/> maps to
                // ChatState.composing through valueOf.
                String chatStateStr = extension.getElementName();
                if (chatStateStr != null)
                {
                    try
                    {
                        chatState = ChatState.valueOf(chatStateStr);
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, Thread.currentThread() + " Chat state: " + chatState);
                        }
                        // Storing this state is what later allows sendChatState to send to this
                        // entity, instead of returning -4.
                        incomingChatStates.put(remoteEntity, chatState);
                        if (handler != null)
                        {
                            handler.sendMessage(android.os.Message.obtain(handler, 0, chatState));
                        }
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // Not a valid chat state.
                    }
                }
            }
        }
    }

    /**
     * Builds a get-type last-activity IQ and waits for the matching reply. The collector is
     * created before sending, so a fast reply cannot be missed. nextResultOrThrow throws when no
     * reply comes within the connection's timeout or when the reply is an error.
     */
    private LastActivity sendLastActivityQuery(XMPPConnection connection, Jid remoteEntityJid) throws InterruptedException, SmackException.NoResponseException, SmackException.NotConnectedException, XMPPException.XMPPErrorException
    {
        LastActivity lastActivityQuery = new LastActivity();
        lastActivityQuery.setFrom(connection.getUser());
        lastActivityQuery.setTo(remoteEntityJid);
        StanzaCollector collector = connection.createStanzaCollector(new org.jivesoftware.smack.filter.IQReplyFilter(lastActivityQuery, connection));

        try
        {
            connection.sendStanza(lastActivityQuery);
        }
        catch (InterruptedException | SmackException.NotConnectedException | RuntimeException e)
        {
            // Cancel the collector before rethrowing.
            collector.cancel();
            throw e;
        }

        return (LastActivity) collector.nextResultOrThrow();
    }

    /**
     * Filters one incoming message and queues it for the incoming worker. For groupchat, the room
     * JID's resource is itself parsed as a JID, and its localpart becomes roomUserId. For example,
     * from room1@service/alice@host gives remoteEntity "room1" and roomUserId "alice".
     */
    private void handleIncomingMessage(Message message)
    {
        String roomUserId = null;
        String remoteEntity;

        Jid from = message.getFrom();
        remoteEntity = JidUtils.getLocalpartString(from);

        if (message.getType() == Message.Type.groupchat)
        {
            String resource = JidUtils.getResourceString(from);
            if (resource != null)
            {
                Jid fullJid = null;
                try
                {
                    // A resource that is not a valid JID leaves fullJid and roomUserId null. The
                    // message is still queued, just without a known sender inside the room.
                    fullJid = JidCreate.from(resource);
                    roomUserId = JidUtils.getLocalpartString(fullJid);
                }
                catch (XmppStringprepException e)
                {
                    // The resource is not a valid JID; the room user stays unknown.
                }

                // Messages the room reflects back from this account are dropped, because
                // outgoingProcessor already stored them when they were sent. Receipts from this
                // account are kept so they can update delivery times.
                if (JidUtils.equalLocalparts(fullJid, XmppManager.getInstance(context).getFullJid()))
                {
                    // Ignore this message - it is an echo from the chat room as it is being sent by 'us'.
                    // However, if the message is from ourself but it is a delivery receipt, allow it through
                    // to be processed by the code further below.
                    if (DeliveryReceipt.from(message) == null)
                    {
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, "Incoming message stanza " + message.getStanzaId() + " is a content message from the current user, not processing");
                        }
                        return;
                    }
                    else
                    {
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, "Incoming message stanza " + message.getStanzaId() + " is a delivery receipt from the current user, processing.");
                        }
                    }
                }
            }
        }

        // The dedup check comes after the echo filter, so dropped echoes never add their IDs to
        // the cache.
        boolean duplicateMessage = requestTracker.contains(message.getStanzaId());
        if (duplicateMessage && DalApplication.DEBUG)
        {
            // If this stanza has already been processed, do not let it through.
            Log.d(TAG, "Duplicate message stanza " + message.getStanzaId() + ", not processing");
        }

        // A sender without a localpart cannot be keyed to a conversation, so such messages are
        // dropped. The ID is recorded before queueing, so a copy arriving while this one waits is
        // caught.
        if ((remoteEntity != null) && !duplicateMessage)
        {
            // Remember this stanza's ID to detect duplicates.
            requestTracker.add(message.getStanzaId());
            incomingProcessor.enqueue(remoteEntity, roomUserId, true, message);
        }
    }

    /**
     * Receives stanzas as the connection sends them. Only Message stanzas go on to processing;
     * Presence and LastActivity are only logged.
     */
    private class StanzaSendingListener implements org.jivesoftware.smack.StanzaListener
    {
        @Override
        public void processStanza(final Stanza packet)
        {
            if (packet instanceof Message)
            {
                Message msg = (Message) packet;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaSendingListener - stanza: " + packet
                            + "\n Outgoing Message stanza: "
                            + "\n    from: " + msg.getFrom() + "\n    to:   " + msg.getTo()
                            + "\n    msg:  " + msg.getBody()
                            + "\n    XML:  " + msg.toXML(null));
                }

                // Queue the outgoing message for processing.
                Jid jid = msg.getTo();
                String remoteEntityStr = null;
                // The conversation key is the recipient's localpart, so outgoing messages
                // addressed to a bare domain are not stored.
                if ((jid != null) && (jid.getLocalpartOrNull() != null))
                {
                    remoteEntityStr = jid.getLocalpartOrNull().toString();
                }

                if (remoteEntityStr != null)
                {
                    // roomUserId is null for outgoing messages, so rows for the app's own room
                    // messages carry no member ID.
                    outgoingProcessor.enqueue(remoteEntityStr, null, false, msg);
                }
            }
            else if (packet instanceof Presence)
            {
                Presence presence = (Presence) packet;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaSendingListener - stanza: " + packet
                            + "\n Outgoing Presence stanza:  (no processing required)"
                            + "\n    from: " + presence.getFrom() + "\n    to:   " + presence.getTo()
                            + "\n    type: " + presence.getType() + ", mode: " + presence.getMode()
                            + "\n    XML:  " + presence.toXML(null));
                }
            }
            else if (packet instanceof LastActivity)
            {
                LastActivity lastActivity = (LastActivity) packet;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaSendingListener - stanza: " + packet
                            + "\n Outgoing LastActivity stanza:  (no processing required)"
                            + "\n    from: " + lastActivity.getFrom() + "\n    to:   " + lastActivity.getTo()
                            + "\n    type: " + lastActivity.getType()
                            + "\n    XML:  " + lastActivity.toXML(null));
                }
            }
            else
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaSendingListener - stanza: " + packet);
                }
            }
        }
    }

    /**
     * Routes incoming stanzas. Error messages are dropped, archive results are left for
     * handleMamResult, other messages go to handleIncomingMessage, and presences go straight to
     * the sender's Handler on the listener thread.
     */
    private class StanzaListener implements org.jivesoftware.smack.StanzaListener
    {
        @Override
        public void processStanza(final Stanza packet)
        {
            if (packet instanceof Message)
            {
                Message msg = (Message) packet;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaListener - stanza: " + packet
                            + "\n Incoming Message stanza: "
                            + "\n    from: " + msg.getFrom() + "\n    to:   " + msg.getTo()
                            + "\n    msg:  " + msg.getBody()
                            + "\n    XML:  " + msg.toXML(null));
                }

                // Check if the message is of type error. Error messages will not be processed.
                if (msg.getType() == Message.Type.error)
                {
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " DalStanzaListener - Incoming message stanza is of type error. No further processing needed.");
                    }
                    return;
                }

                // MAM lookup results are not supposed to be placed in the message queue.
                org.jivesoftware.smackx.mam.element.MamElements.MamResultExtension mamResult = org.jivesoftware.smackx.mam.element.MamElements.MamResultExtension.from(msg);
                // Archive results are skipped here so they are not processed twice;
                // handleMamResult, fed by the archive query, runs them through
                // handleIncomingMessage instead.
                if (mamResult != null)
                {
                    // The MAM query processes these messages directly.
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, Thread.currentThread() + " DalStanzaListener received a MAM message, stopping. A MamQuery will handle these directly.");
                    }
                }
                else
                {
                    // This is a normal message. Handle it normally.
                    handleIncomingMessage(msg);
                }
            }
            else if (packet instanceof Presence)
            {
                Presence presence = (Presence) packet;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaListener - stanza: " + packet
                            + "\n Incoming Presence stanza: "
                            + "\n    from: " + presence.getFrom() + "\n    to:   " + presence.getTo()
                            + "\n    type: " + presence.getType() + ", mode: " + presence.getMode()
                            + "\n    XML:  " + presence.toXML(null));
                }

                Jid jid = presence.getFrom();
                String remoteEntityStr = null;
                if ((jid != null) && (jid.getLocalpartOrNull() != null))
                {
                    remoteEntityStr = jid.getLocalpartOrNull().toString();
                }

                if (remoteEntityStr != null)
                {
                    Handler handler;
                    // Same lookup and lock as getHandler. The presence is posted as 'what' 0, and
                    // a sender with no Handler is ignored.
                    synchronized (DalChatManager.this)
                    {
                        handler = handlers != null ? handlers.get(remoteEntityStr) : null;
                    }
                    if (handler != null)
                    {
                        handler.sendMessage(android.os.Message.obtain(handler, 0, presence));
                    }
                }
            }
            else if (packet instanceof LastActivity)
            {
                LastActivity lastActivity = (LastActivity) packet;
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaListener - stanza: " + packet
                            + "\n Incoming LastActivity stanza: "
                            + "\n    from: " + lastActivity.getFrom() + "\n    to:   " + lastActivity.getTo()
                            + "\n    type: " + lastActivity.getType()
                            + "\n    XML:  " + lastActivity.toXML(null));
                }
            }
            else
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, Thread.currentThread() + " DalStanzaListener - stanza: " + packet);
                }
            }
        }
    }

    /**
     * Answers last activity requests with the seconds passed since the stored last active time.
     */
    private class LastActivityHandler extends AbstractIqRequestHandler
    {
        protected LastActivityHandler(String element, String namespace, IQ.Type type, IQRequestHandler.Mode mode)
        {
            super(element, namespace, type, mode);
        }

        @Override
        public IQ handleIQRequest(final IQ iqRequest)
        {
            SharedPreferences preferenceManager = context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
            long idleTimeSeconds = 0;
            long lastActiveTimeSeconds = preferenceManager.getLong("last_active_time_pref_key", 0);

            if (lastActiveTimeSeconds != 0)
            {
                idleTimeSeconds = (System.currentTimeMillis() / 1000) - lastActiveTimeSeconds;
            }

            LastActivity lastActivity = new LastActivity();
            // The result mirrors the request's addresses and reuses its stanza ID, so the
            // requester's reply filter matches it.
            lastActivity.setType(IQ.Type.result);
            lastActivity.setTo(iqRequest.getFrom());
            lastActivity.setFrom(iqRequest.getTo());
            lastActivity.setStanzaId(iqRequest.getStanzaId());
            lastActivity.setLastActivity(idleTimeSeconds);

            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " Request for last activity: " + iqRequest.toXML(null));
            }
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " Seconds since last activity: " + idleTimeSeconds);
            }
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " Responding to last activity request with: " + lastActivity.toXML(null));
            }

            return lastActivity;
        }
    }

    /**
     * A FIFO queue drained by a worker thread that starts on demand and exits as soon as the queue
     * is empty. enqueue and the empty-queue exit both run under this object's lock, so a message
     * added after the worker decides to stop always gets a new thread.
     */
    private class MessageProcessor implements Runnable
    {
        private Queue<QueuedMessage> queue;
        private Thread workerThread;
        private String label;
        /**
         * Counts messages that reached the storage step. It is reset when a new worker starts and
         * reported in broadcastProcessedCounts when that worker stops.
         */
        private int processedContentCount;

        public MessageProcessor(String messageLabel)
        {
            this.label = messageLabel;
            this.queue = new LinkedList<QueuedMessage>();
            this.workerThread = null;
        }

        public synchronized void enqueue(String remoteEntity, String roomUserId, boolean incoming, Message message)
        {
            QueuedMessage queuedMessage = new QueuedMessage(remoteEntity, roomUserId, incoming, message);
            this.queue.add(queuedMessage);
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, label + " MessageProcessor: message just added to queue");
            }
            // A new worker starts only when none exists or the last one has died. run() clears
            // workerThread under the same lock just before returning, so an enqueue after that
            // point never counts on a finishing thread.
            if ((workerThread == null) || !workerThread.isAlive())
            {
                processedContentCount = 0;
                workerThread = new Thread(this);
                workerThread.start();
            }
        }

        @Override
        public void run()
        {
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, Thread.currentThread() + " " + label + " MessageProcessor: message(s) to process, starting processing thread");
            }

            int processedCount = 0;

            while (true)
            {
                QueuedMessage queuedMessage;

                synchronized (this)
                {
                    // poll returns null on an empty queue; that is the signal to stop.
                    queuedMessage = queue != null ? queue.poll() : null;
                    if (queuedMessage == null)
                    {
                        // Finish while holding the lock, so that enqueue() starts a new thread for later messages.
                        broadcastProcessedCounts(processedCount, processedContentCount);

                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, Thread.currentThread() + " " + label + " MessageProcessor: no more message(s) to process, terminating processing thread");
                        }
                        if (DalApplication.DEBUG)
                        {
                            Log.d(TAG, Thread.currentThread() + " " + label + " MessageProcessor: " + processedCount + " message(s) processed by this thread. Content messages: " + processedContentCount);
                        }
                        this.workerThread = null;
                        return;
                    }
                }

                // Processing happens outside the lock, so enqueue calls from the listener threads
                // do not wait for database work.
                processMessage(queuedMessage);
                processedCount++;
            }
        }

        /**
         * Turns one queued message into a stored row. Incoming messages first go through chat
         * state, timestamp and receipt handling. Messages that are receipts or have no body stop
         * there, and room membership or name changes are stored but not broadcast. Outgoing
         * messages without a body, and outgoing receipts, are skipped; the rest take the current
         * time. Then the out-of-band URL, sticker, geolocation and ding marker decide the stored
         * body and category.
         */
        private void processMessage(QueuedMessage queuedMessage)
        {
            // Look up the handler registered for this entity.
            Handler handler;
            synchronized (DalChatManager.this)
            {
                handler = handlers != null ? handlers.get(queuedMessage.remoteEntity) : null;
            }

            // Check the message
            long messageTimeMillis;
            String messageBody;
            if (queuedMessage.incoming)
            {
                handleChatState(queuedMessage.remoteEntity, queuedMessage.message, handler);
                messageTimeMillis = getMessageTime(queuedMessage.message);
                boolean messageIsReceipt = handleReceipt(queuedMessage.remoteEntity, queuedMessage.roomUserId, queuedMessage.message, messageTimeMillis, handler);
                messageBody = queuedMessage.message.getBody();
                // A chat-state-only message has no body, so it ends here after its state has
                // already been recorded and forwarded.
                if ((messageBody == null) || messageIsReceipt)
                {
                    return;
                }

                boolean roomMembershipChangeMessage = false;
                boolean roomNameChangeMessage = false;
                // Error messages do not update the contact's last used time.
                if (queuedMessage.message.getType() != Message.Type.error)
                {
                    if (queuedMessage.message.getType() == Message.Type.groupchat)
                    {
                        // In rooms, the last-used time belongs to the member who sent the message,
                        // when known, and not to the room.
                        if (!TextUtils.isEmpty(queuedMessage.roomUserId))
                        {
                            ContactManager.getInstance(context).updateLastUsed(queuedMessage.roomUserId);
                        }

                        // Room membership and name changes arrive as group chat messages.
                        // Messages left without a body are not stored.
                        roomMembershipChangeMessage = MucLightUtils.processAffiliationsChangeExtension(context, queuedMessage.remoteEntity, queuedMessage.message);
                        roomNameChangeMessage = MucLightUtils.processConfigurationsChangeExtension(context, queuedMessage.remoteEntity, queuedMessage.message);
                        messageBody = queuedMessage.message.getBody();
                        if (TextUtils.isEmpty(queuedMessage.message.getBody()))
                        {
                            return;
                        }
                    }
                    else
                    {
                        ContactManager.getInstance(context).updateLastUsed(queuedMessage.remoteEntity);
                    }
                }

                // Room change messages are still stored below, but do not trigger the
                // incoming-message broadcast.
                if (!(roomMembershipChangeMessage || roomNameChangeMessage))
                {
                    broadcastIncomingMessage(queuedMessage.remoteEntity, queuedMessage.roomUserId, queuedMessage.message.getBody(), messageTimeMillis, queuedMessage.message.getStanzaId());
                }
            }
            else
            {
                // Outgoing messages with no body, such as bare chat-state messages, are not
                // stored.
                messageBody = queuedMessage.message.getBody();
                if (messageBody == null)
                {
                    return;
                }
                else if (DeliveryReceipt.from(queuedMessage.message) != null)
                {
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, "Outgoing message is a delivery receipt, not storing it.");
                    }
                    return;
                }
                // Outgoing rows use the time the stanza reached this processor.
                messageTimeMillis = System.currentTimeMillis();
            }

            // Process the message
            processedContentCount++;
            int fileDownloadStatus = 0;
            String fileDownloadMimeType = null;
            String fileDownloadUrl = null;
            String[] stickerToDownload = null;
            String locationData = null;

            org.jivesoftware.smack.packet.ExtensionElement pe = queuedMessage.message.getExtension("x", "jabber:x:oob");
            if (DalApplication.DEBUG)
            {
                Log.d(TAG, "<x xmlns='jabber:x:oob'> extension: " + pe);
            }
            if (pe != null)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "<x xmlns='jabber:x:oob'> extension XML: " + pe.toXML(null));
                }
                if (pe instanceof StandardExtensionElement)
                {
                    StandardExtensionElement packetExtension = (StandardExtensionElement) pe;
                    StandardExtensionElement url = packetExtension.getFirstElement("url");
                    // Despite its name, this variable holds the out-of-band URL text, and it is
                    // null when there is no <url> child.
                    String message = (url == null) ? null : url.getText();
                    if (DalApplication.DEBUG)
                    {
                        Log.d(TAG, "Message jabber:x:oob => <url>: " + message);
                    }
                    if (message != null)
                    {
                        String messageLowerCase = message.toLowerCase(Locale.US);
                        // The prefix match ignores case. Incoming stickers are resolved to a key
                        // and path for download. Outgoing stickers only keep the URL as the body.
                        if (messageLowerCase.startsWith("sticker://"))
                        {
                            if (queuedMessage.incoming)
                            {
                                stickerToDownload = StorageUtil.parseStickerUri(context, message);
                            }
                            if (DalApplication.DEBUG)
                            {
                                Log.d(TAG, "stickerToDownload: " + stickerToDownload);
                            }
                            // The sticker URL is stored as the message body.
                            messageBody = message;
                        }
                        else if (messageLowerCase.startsWith("http://") || messageLowerCase.startsWith("https://"))
                        {
                            // Outgoing http(s) file messages stop here and are not stored through
                            // this path. Only received files get a row and a queued download.
                            if (!queuedMessage.incoming)
                            {
                                return;
                            }
                            StandardExtensionElement desc = packetExtension.getFirstElement("desc");
                            messageBody = (desc == null) ? null : desc.getText();
                            if (DalApplication.DEBUG)
                            {
                                Log.d(TAG, "Message jabber:x:oob => <desc>: " + messageBody);
                            }
                            // A file with no description is stored with an empty body rather than
                            // null.
                            if (messageBody == null)
                            {
                                messageBody = "";
                            }
                            // Status -1 goes into the row and is passed to storeMediaInfo with the
                            // URL.
                            fileDownloadStatus = -1;
                            fileDownloadUrl = message;

                            // The category is checked in the order image, video, audio, and
                            // anything else is "no category". These are the prefixes
                            // getMediaCategory recognises.
                            if (FileUtil.isImage(message))
                            {
                                fileDownloadMimeType = "image";
                            }
                            else if (FileUtil.isVideo(message))
                            {
                                fileDownloadMimeType = "video";
                            }
                            else if (FileUtil.isAudio(message))
                            {
                                fileDownloadMimeType = "audio";
                            }
                            else
                            {
                                fileDownloadMimeType = "no category";
                            }
                        }
                    }
                }
            }

            org.jivesoftware.smack.packet.ExtensionElement pe2 = queuedMessage.message.getExtension("geoloc", "http://jabber.org/protocol/geoloc");
            if (pe2 instanceof GeoLocation)
            {
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "geoloc extension found " + pe2);
                }
                // The geoloc element is stored as XML text. It is queued for location processing
                // only when the category below becomes "location".
                locationData = pe2.toXML(null).toString();
                if (DalApplication.DEBUG)
                {
                    Log.d(TAG, "geolocXml: " + locationData);
                }
                // The location marker body sets the category to location and stores an empty body,
                // so the marker text itself never shows.
                if ("DAL_LOCATION_MSG".equalsIgnoreCase(queuedMessage.message.getBody()))
                {
                    fileDownloadMimeType = "location";
                    messageBody = "";
                }
            }

            // The ding marker is matched case-sensitively, unlike the location marker, and is
            // replaced by the localized string.
            if ("DAL_DING_MSG".equals(queuedMessage.message.getBody()))
            {
                messageBody = context.getString(R.string.media_msg_ding);
            }

            long messageRowId = -1;
            String messageId = queuedMessage.message.getStanzaId();
            // A message counts as unread only when it is incoming and no Handler is registered for
            // its entity at the moment it is processed.
            boolean unread = queuedMessage.incoming && (handler == null);
            messageRowId = ChatDatabaseHelper.getInstance(context).insertMessage(queuedMessage.remoteEntity, queuedMessage.incoming, messageId, messageBody, messageTimeMillis, fileDownloadStatus, unread, fileDownloadMimeType, fileDownloadUrl, locationData, queuedMessage.roomUserId);
            // A negative row ID means nothing was inserted. In that case no cursor is sent and no
            // download is queued.
            if ((messageRowId >= 0) && (handler != null))
            {
                sendCursorToHandler(queuedMessage.remoteEntity, handler, 0);
            }

            if (messageRowId >= 0)
            {
                if (fileDownloadUrl != null)
                {
                    storeMediaInfo(messageRowId, queuedMessage.remoteEntity, fileDownloadStatus, fileDownloadMimeType, fileDownloadUrl);
                }
                if ("location".equals(fileDownloadMimeType))
                {
                    if (locationData != null)
                    {
                        storeLocation(messageRowId, queuedMessage.remoteEntity, locationData);
                    }
                }
                // stickerToDownload is set only for incoming sticker URLs, with index 0 the key
                // and index 1 the path.
                if (stickerToDownload != null)
                {
                    // We have a sticker.
                    storeAttachment(messageRowId, queuedMessage.remoteEntity, stickerToDownload[0], stickerToDownload[1]);
                }
            }
        }

        /**
         * One queued unit: the conversation key, the room member ID (null for one-to-one and
         * outgoing messages), the direction, and the stanza.
         */
        private class QueuedMessage
        {
            String remoteEntity;
            String roomUserId;
            boolean incoming;
            Message message;

            public QueuedMessage(String remoteEntity, String roomUserId, boolean incoming, Message message)
            {
                this.remoteEntity = remoteEntity;
                this.roomUserId = roomUserId;
                this.incoming = incoming;
                this.message = message;
            }
        }
    }
}
