package com.ixvaza.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.MucLightUtils;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.AppFlow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.webapi.WebApiServer;
import standin.xmpp.ChatServers;

/**
 * Chat tests run against the real chat server (prosody and the MUC Light / search component,
 * started by ChatServers) with customers made through the app's registration on the web API
 * stand-in; the app's side talks through XmppManager, the other party is a plain Smack client.
 */
public final class ChatTestSupport {

    /**
     * Every customer registered here gets this password, and logIn uses it.
     */
    public static final String PASSWORD = "secret1";

    // The screens a test opened through open(), which endChat closes.
    private static final List<ActivityController<?>> openScreens = new ArrayList<>();

    private ChatTestSupport() {
    }

    /** Starts the screen the intent names, as the system does, and keeps it for endChat to close. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The controller is kept so endChat can take the screen through pause, stop and destroy.
        openScreens.add(controller);
        return controller.get();
    }

    /**
     * Ends the chat work a test set going, as the app does when its user leaves: the screens it
     * opened through open() close (pause, stop, destroy; a chat screen takes its handler off
     * DalChatManager), the call service no screen binds any more is destroyed, and resetChat
     * disconnects and waits for the app's chat workers before it drops the chat singletons.
     */
    public static void endChat(Context context) throws Exception {
        // The app's connection manager, held before the call service lets it go.
        XmppManager xmpp = XmppManager.getInstance(context);
        for (ActivityController<?> screen : openScreens) {
            screen.close();
        }
        // Cleared so a later endChat does not close the same screens again.
        openScreens.clear();
        AppFlow.unbindDalService();
        resetChat(context, xmpp);
    }

    /** Starts the web API stand-in and the chat servers. */
    public static WebApiServer startServers() throws Exception {
        WebApiServer server = WebApiServer.start(0);
        ChatServers.start();
        DalSessionManager.clearInstance();
        return server;
    }

    /**
     * Drops the chat singletons so a test starts with its own application context, database and
     * connection (DalChatManager has no reset of its own).
     */
    public static void resetChat(Context context) throws Exception {
        resetChat(context, XmppManager.getInstance(context));
    }

    private static void resetChat(Context context, XmppManager xmpp) throws Exception {
        // The connection is closed before the next test: messages the server still holds for
        // it are settled now, not delivered into the next test's session.
        xmpp.asyncDisconnect();
        // A disconnect runs on a thread of its own and, after closing the socket, takes
        // DalChatManager's listeners off through DalChatManager.getInstance, as a connect puts them
        // on. Until this one, and any an earlier test's call service set going, are done, dropping
        // the singletons below would have that call make a manager that holds an old application
        // and serves the next test.
        waitFor(() -> xmpp.getConnection() == null && !xmppThreadsRunning());
        // The app's message processors, and the downloads they queue, run on threads of their
        // own; they finish now, in this test, not posting into the next one's main looper.
        Field field = DalChatManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        // Null when no test has made the manager yet. chatWorkersRunning then returns false.
        Object manager = field.get(null);
        waitFor(() -> !chatWorkersRunning(manager));
        // A room list request the disconnect cut off (MucLightUtils.discoverRoomItems puts the
        // standard disco#items parser back only after a reply) would leave every later service
        // discovery of this sandbox reading the app's parser.
        Object itemsProvider = ProviderManager.getIQProvider("query", DiscoverItems.NAMESPACE);
        // The standard parser is put back only when the app's parser is the one in place.
        if (itemsProvider instanceof DalDiscoverItemsProvider) {
            ProviderManager.addIQProvider("query", DiscoverItems.NAMESPACE, new DiscoverItemsProvider());
        }
        // The manager is dropped only after its workers have stopped and the parser has been
        // restored.
        field.set(null, null);
        // A call service an earlier test class created (and never destroyed) would still count
        // its bound screens, and the app's presence would follow them.
        field = com.ixvaza.android.sip.DalService.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
        // The other chat singletons are reset as well, so the next test makes its own from its own
        // context.
        ChatDatabaseHelper.releaseInstance();
        ChatRoomManager.reset();
        MucLightUtils.resetServiceDomain();
        ContactManager.resetInstance();
    }

    /** Whether the app is connecting or disconnecting, or syncing the rooms as a connect has it do. */
    private static boolean xmppThreadsRunning() {
        // This scans the stacks of every live thread by class and method name. If any of these
        // methods is renamed, the check returns false early and the waits stop guarding.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(XmppManager.class.getName())
                        && (frame.getMethodName().equals("disconnect") || frame.getMethodName().equals("runCheckConnection"))) return true;
                if (frame.getClassName().equals(ChatRoomManager.class.getName())
                        && (frame.getMethodName().equals("retrieveRemoteRoomsInfoAndSave") || frame.getMethodName().equals("retrieveRecentMessages"))) return true;
            }
        }
        return false;
    }

    private static boolean chatWorkersRunning(Object manager) throws Exception {
        if (manager == null) return false;
        // These names must match DalChatManager's fields. A renamed field throws
        // NoSuchFieldException.
        for (String name : new String[] {"incomingProcessor", "outgoingProcessor", "mediaInfoStore", "locationStore", "attachmentStore"}) {
            Field field = DalChatManager.class.getDeclaredField(name);
            field.setAccessible(true);
            Object processor = field.get(manager);
            // A processor the manager never created has no thread to wait for.
            if (processor == null) continue;
            // Every field of type Thread declared on the processor's own class counts. Fields
            // inherited from a superclass are not checked.
            for (Field worker : processor.getClass().getDeclaredFields()) {
                if (worker.getType() != Thread.class) continue;
                worker.setAccessible(true);
                Thread thread = (Thread) worker.get(processor);
                if (thread != null && thread.isAlive()) return true;
            }
        }
        return false;
    }

    /** Registers a customer through the app's web call; returns its chat user name. */
    public static String newCustomer(String email, String name) throws Exception {
        // The device id is built from the email, so each registered customer has a different one.
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.registerCustomer(email, name, PASSWORD, null,
                "UTC", "android", "device-" + email, null).response);
        // The chat user name is the one the web API server assigned at registration.
        return WebApiServer.get().userName(email);
    }

    /** Logs the app's session in as the given customer and returns its account. */
    public static DalAccount logIn(Context context, String email) throws Exception {
        final AtomicReference<QueryResult> result = new AtomicReference<>();
        // The callback can arrive on the main looper, and waitFor runs that looper until it does.
        DalSessionManager.getInstance(context).asyncLogin(email, PASSWORD, null, DalAccount.Type.DAL_AUTH,
                new DalSessionManager.ResponseCallback() {
                    @Override
                    public void onResponse(QueryResult r) {
                        result.set(r);
                    }
                });
        waitFor(() -> result.get() != null);
        assertEquals(WebQueryResponse.SUCCESS, result.get().response);
        return DalSessionManager.getInstance(context).getAccount();
    }

    /**
     * Connects the app's XMPP manager with the session's account and waits, as a user does, until
     * the app has connected: logged in, fetched the contacts and synced the rooms. The connect
     * thread hands the connection out before it fetches the contacts and starts the room sync; a
     * test acting earlier would race them (the fetched list replacing one the test saved).
     */
    public static XmppManager connectApp(Context context, DalAccount account) throws Exception {
        XmppManager xmpp = XmppManager.getInstance(context);
        xmpp.connect(account, true);
        // Authenticated is not enough: the connect thread's contact fetch and room sync must also
        // be done.
        waitFor(() -> xmpp.getConnection() != null && xmpp.getConnection().isAuthenticated() && !xmppThreadsRunning());
        return xmpp;
    }

    /**
     * As connectApp, but the main looper runs only once the app's connect work is done and the
     * condition holds (for at most 20 seconds): messages that arrive at once are broadcast at once,
     * and Robolectric hands ordered broadcasts queued together to one receiver one shared pending
     * result, so each after the first throws once its onReceive has run.
     */
    public static void connectAppThenIdle(Context context, DalAccount account, Callable<Boolean> condition) throws Exception {
        XmppManager xmpp = XmppManager.getInstance(context);
        xmpp.connect(account, true);
        // The main looper is not run while waiting. After 20 seconds it goes on without failing,
        // leaving the test's own checks to report.
        long end = System.currentTimeMillis() + 20000;
        while (!(xmpp.getConnection() != null && xmpp.getConnection().isAuthenticated() && !xmppThreadsRunning() && condition.call())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // idle() is repeated until it runs through without the shared pending result error. Any
        // other IllegalStateException fails the assertion.
        for (boolean idle = false; !idle; ) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                idle = true;
            } catch (IllegalStateException e) {
                assertEquals("Broadcast already finished", e.getMessage());
            }
        }
    }

    /** The bare JID of the app's user, from its XMPP connection. */
    public static String annJid(Context context) {
        return XmppManager.getInstance(context).getFullJid().asBareJid().toString();
    }

    /** A plain Smack client logged in as the given customer (the other party of a chat). */
    public static XMPPTCPConnection peer(String user) throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(ChatServers.domain())
                .setHostAddressByNameOrIp("127.0.0.1")
                .setPort(ChatServers.port())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setResource("peer")
                .build();
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        connection.login(user, ChatServers.password(user));
        return connection;
    }

    /** A column of the stored message with the given text in a conversation, or null. */
    public static String storedColumn(Context context, String remoteEntity, String text, String column) {
        // The first stored message with the given text wins. The cursor is closed on every path.
        Cursor c = ChatDatabaseHelper.getInstance(context).getMessagesCursor(remoteEntity);
        try {
            while (c.moveToNext()) {
                if (text.equals(c.getString(c.getColumnIndexOrThrow("msg")))) {
                    return c.getString(c.getColumnIndexOrThrow(column));
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, () -> "");
    }

    /** As waitFor(condition); when it gives up, its message ends with what shown tells. */
    public static void waitFor(Callable<Boolean> condition, Callable<String> shown) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null answer from the condition counts as not met.
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        // The condition is checked once more before failing. shown's text is appended as is, so it
        // should start with its own separator, as rows() does.
        assertTrue("condition not met in time" + shown.call(), condition.call());
    }

    /** A conversation's rows as its list shows them and as they are stored: incoming, msg, var1. */
    public static String rows(ListView list, String remoteEntity) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder("; shown:");
        // An unset adapter gives an empty shown part instead of a failure.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The adapter's items must be cursors, or this cast fails.
            text.append(row((Cursor) adapter.getItem(i)));
        }
        text.append("; stored:");
        Cursor stored = ChatDatabaseHelper.getInstance(list.getContext()).getMessagesCursor(remoteEntity);
        try {
            while (stored.moveToNext()) text.append(row(stored));
        } finally {
            stored.close();
        }
        return text.toString();
    }

    private static String row(Cursor c) {
        return " [" + c.getInt(c.getColumnIndexOrThrow("incoming")) + " " + c.getString(c.getColumnIndexOrThrow("msg"))
                + " " + c.getString(c.getColumnIndexOrThrow("var1")) + "]";
    }
}
