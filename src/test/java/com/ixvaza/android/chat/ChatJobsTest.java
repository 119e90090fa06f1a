/*
 * Runs chat scenarios under Robolectric, with the plain Application as the app class, against
 * servers that ChatTestSupport starts: the app is logged in and connected as Ann, while Bob, and
 * in some tests Carol, are separate Smack connections acting as peers. Each test sends stanzas
 * from a peer or drives an app screen, then waits through ChatTestSupport.waitFor for stored rows,
 * list rows, status text or stanzas reaching a peer. setUp resets chat state before starting the
 * servers, and tearDown ends the chat before disconnecting Bob and stopping the server.
 */
package com.ixvaza.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.xmpp.ChatTestSupport;
import com.ixvaza.android.xmpp.XmppManager;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.pjsip.pjsua.pjsip_status_code;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.webapi.WebApiServer;

/**
 * The remaining chat jobs against the real server: the app's user Ann with Bob (and Carol),
 * plain XMPP clients: typing indicator, last seen, the conversation list (also of messages kept for
 * the closed app), forward to two contacts, dnd during a call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatJobsTest {

    private Application context;
    private WebApiServer server;
    private String annUser;
    private String bobUser;
    private XMPPTCPConnection bob;
    /**
     * A CopyOnWriteArrayList, because Smack's async listener adds from its own threads while the
     * test thread reads the list in waitFor loops.
     */
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ChatTestSupport.resetChat(context);
        server = ChatTestSupport.startServers();
        annUser = ChatTestSupport.newCustomer("ann@example.com", "Ann");
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        server.setCallerId("ann@example.com", "+15550100001");
        // The account that logIn returns is the one the app connects with.
        ChatTestSupport.connectApp(context, ChatTestSupport.logIn(context, "ann@example.com"));
        bob = ChatTestSupport.peer(bobUser);
        // The filter lets only Message stanzas through, so the cast in the listener holds.
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
    }

    @After
    public void tearDown() throws Exception {
        ChatTestSupport.endChat(context);
        // Null checks, since setUp may have failed before these were assigned.
        if (bob != null) bob.disconnect();
        if (server != null) server.stop();
    }

    private static boolean hasState(List<Message> inbox, ChatState state) {
        for (Message m : inbox) {
            // Messages without a chat-state extension give null here and are skipped.
            ChatStateExtension e = (ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE);
            if (e != null && e.getChatState() == state) return true;
        }
        return false;
    }

    private static boolean hasBody(List<Message> inbox, String body) {
        for (Message m : inbox) {
            if (body.equals(m.getBody())) return true;
        }
        return false;
    }

    @Test
    public void anotherAccountLoggedInAfterALogoutHasOnlyItsOwnChats() throws Exception {
        Message hi = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        hi.setBody("Only for Ann");
        bob.sendStanza(hi);
        // Waits until the app has stored Bob's message; storedColumn yields the row's _id, or null
        // while there is none.
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, bobUser, "Only for Ann", "_id") != null);

        // Ann logs out, and Carol logs in on the same phone; later Ann logs in again.
        DalSessionManager.getInstance(context).logout();
        ChatTestSupport.newCustomer("carol@example.com", "Carol");
        ChatTestSupport.logIn(context, "carol@example.com");
        // Carol's login opens her own chat database, where Ann's message is absent.
        assertNull(ChatTestSupport.storedColumn(context, bobUser, "Only for Ann", "_id"));
        DalSessionManager.getInstance(context).logout();
        ChatTestSupport.logIn(context, "ann@example.com");
        // Ann's message is there again after her next login, so a logout lets her data go without
        // deleting it.
        assertNotNull(ChatTestSupport.storedColumn(context, bobUser, "Only for Ann", "_id"));
    }

    @Test
    public void typingIsShownAndSent() throws Exception {
        final List<Object> shown = new CopyOnWriteArrayList<>();
        // The handler, on the main looper, records every object the chat manager posts for Bob's
        // chat, so the test can look for the composing state among them.
        DalChatManager.getInstance(context).addHandler(bobUser, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                shown.add(msg.obj);
            }
        });
        Message typing = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        bob.sendStanza(typing);

        ChatTestSupport.waitFor(() -> shown.contains(ChatState.composing));

        // Bob has shown he handles chat states, so Ann's typing and pausing reach him.
        assertEquals(1, DalChatManager.getInstance(context).sendChatState(ChatState.composing, bobUser));
        // Each sendChatState call must return 1, and the sent state must then show up in Bob's
        // inbox.
        ChatTestSupport.waitFor(() -> hasState(bobInbox, ChatState.composing));
        assertEquals(1, DalChatManager.getInstance(context).sendChatState(ChatState.paused, bobUser));
        ChatTestSupport.waitFor(() -> hasState(bobInbox, ChatState.paused));
    }

    @Test
    public void lastSeenOfAnOfflineContact() throws Exception {
        // Only a contact whose presence Ann has subscribed to tells her when he was last seen.
        Roster.getInstanceFor(bob).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        XmppManager xmpp = XmppManager.getInstance(context);
        assertTrue(xmpp.addContact(bobUser, null, "Bob"));
        ChatTestSupport.waitFor(() -> {
            RosterEntry e = Roster.getInstanceFor(xmpp.getConnection()).getEntry(bob.getUser().asBareJid());
            return e != null && e.canSeeHisPresence();
        });
        bob.disconnect();
        // Gives his unavailable presence time to reach the app before the chat screen opens.
        Thread.sleep(1500);

        // The chat screen's status line shows when he was last seen.
        AppFlow.bindDalService();
        Intent intent = new Intent(context, DalChatActivity.class).putExtra("remote_entity", bobUser);
        DalChatActivity activity = ChatTestSupport.open(DalChatActivity.class, intent);
        // The status line sits in the action bar's custom view, not in the activity's own layout.
        TextView status = activity.getSupportActionBar().getCustomView().findViewById(R.id.statusTextView);
        // Passes once the status reads the "less than a minute" last-seen text.
        ChatTestSupport.waitFor(() -> context.getString(R.string.status_last_seen_less_1min).equals(status.getText().toString()));
    }

    @Test
    public void twoMessagesOfOneSecondLeaveOneRowInTheChatsList() throws Exception {
        // Bob's two messages reach the server within one second, sent from the start of a second.
        while (System.currentTimeMillis() % 1000 > 50) Thread.sleep(5);
        for (String body : new String[] {"Hello Ann", "Are you coming on Friday?"}) {
            Message m = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
            m.setBody(body);
            bob.sendStanza(m);
            // Each message must be stored before the next is sent.
            ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, bobUser, body, "_id") != null);
            // Robolectric shares one pending result between queued ordered broadcasts to one
            // receiver, so the app's broadcast of the first message runs before the second comes.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        ListView threads = openChatsList();
        // The list's text is the failure message; one contact gives one row, even for two
        // messages.
        assertEquals(AppFlow.listText(threads), 1, threads.getAdapter().getCount());
        // That row must show the later of the two messages.
        assertTrue(AppFlow.listText(threads), AppFlow.listText(threads).contains("Are you coming on Friday?"));
    }

    @Test
    public void messagesKeptWhileTheAppWasClosedLeaveOneRowAContactInTheChatsList() throws Exception {
        String carolUser = ChatTestSupport.newCustomer("carol@example.com", "Carol");
        XMPPTCPConnection carol = ChatTestSupport.peer(carolUser);
        String ann = ChatTestSupport.annJid(context);
        // Held so the wait checks the same connection that was disconnected.
        org.jivesoftware.smack.XMPPConnection app = XmppManager.getInstance(context).getConnection();
        XmppManager.getInstance(context).asyncDisconnect();
        ChatTestSupport.waitFor(() -> !app.isConnected());

        // Bob and Carol each send three messages within half a second; the server keeps them.
        for (int i = 1; i <= 3; i++) {
            for (XMPPTCPConnection peer : new XMPPTCPConnection[] {bob, carol}) {
                Message m = new Message(JidCreate.entityBareFrom(ann), Message.Type.chat);
                m.setBody("Note " + i);
                peer.sendStanza(m);
            }
            Thread.sleep(50);
        }
        // Gives the server time to take the last messages before Carol disconnects.
        Thread.sleep(300);
        carol.disconnect();

        // The app starts again; the main looper runs once all six are in.
        ChatTestSupport.connectAppThenIdle(context, com.ixvaza.android.DalSessionManager.getInstance(context).getAccount(),
                () -> ChatTestSupport.storedColumn(context, bobUser, "Note 3", "_id") != null
                        && ChatTestSupport.storedColumn(context, carolUser, "Note 3", "_id") != null);
        ListView threads = openChatsList();
        // Six messages from two contacts must give two rows, one per contact.
        assertEquals(AppFlow.listText(threads), 2, threads.getAdapter().getCount());
    }

    // Starts the main screen on its Chats page and waits until the list shows a row.
    private ListView openChatsList() throws Exception {
        AppFlow.bindDalService();
        // The pageIndex extra opens the main screen on the Chats page.
        Intent intent = new Intent(context, DalMainActivity.class).putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CHATS);
        DalMainActivity main = ChatTestSupport.open(DalMainActivity.class, intent);
        ListView threads = main.findViewById(R.id.msgThreadsListView);
        // The list fills asynchronously, so the wait ends only once it has at least one row.
        ChatTestSupport.waitFor(() -> threads.getAdapter() != null && threads.getAdapter().getCount() > 0);
        return threads;
    }

    @Test
    public void messageIsForwardedToTwoContacts() throws Exception {
        String carolUser = ChatTestSupport.newCustomer("carol@example.com", "Carol");
        XMPPTCPConnection carol = ChatTestSupport.peer(carolUser);
        final List<Message> carolInbox = new CopyOnWriteArrayList<>();
        carol.addAsyncStanzaListener(stanza -> carolInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
        try {
            AppFlow.bindDalService();
            // A message in Bob's chat is put straight into the database, so the chat screen has
            // exactly one row to act on.
            ChatDatabaseHelper.getInstance(context).insertMessage(bobUser, true, "m1", "meet at noon",
                    System.currentTimeMillis(), 0, false, null, null, null, null);
            Intent intent = new Intent(context, DalChatActivity.class).putExtra("remote_entity", bobUser);
            DalChatActivity activity = ChatTestSupport.open(DalChatActivity.class, intent);
            ListView list = activity.findViewById(R.id.chatListView);
            ChatTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

            ListAdapter adapter = list.getAdapter();
            // Calls the list's long-press listener on the only row, which opens the message menu
            // dialog.
            list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(0, null, list), 0, adapter.getItemId(0));
            ShadowLooper.idleMainLooper();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            ListAdapter items = menu.getListView().getAdapter();
            int forward = -1;
            // The forward item is found by its label, so the test does not depend on the order of
            // the menu items.
            for (int i = 0; i < items.getCount(); i++) {
                if (context.getString(R.string.msg_forward).equals(String.valueOf(items.getItem(i)))) forward = i;
            }
            assertTrue("forward offered", forward >= 0);
            menu.getListView().performItemClick(null, forward, forward);
            ShadowLooper.idleMainLooper();

            // The forward item starts a contact picker for a result; the test answers it with both
            // peers in the "selected_peer_contacts" extra instead of running the picker.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            HashSet<DalContact> peers = new HashSet<>();
            peers.add(new DalContact(bobUser, "Bob", "", "Bob", "bob@example.com"));
            peers.add(new DalContact(carolUser, "Carol", "", "Carol", "carol@example.com"));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().putExtra("selected_peer_contacts", peers));

            // The same body must reach both Bob and Carol.
            ChatTestSupport.waitFor(() -> hasBody(bobInbox, "meet at noon") && hasBody(carolInbox, "meet at noon"));
        } finally {
            // Carol is disconnected even when an assertion fails; Bob is disconnected in tearDown.
            carol.disconnect();
        }
    }

    @Test
    public void presenceIsDndDuringACall() throws Exception {
        // Ann's own second client sees the presence the app sends for her.
        XMPPTCPConnection annOther = ChatTestSupport.peer(annUser);
        final List<Presence> seen = new CopyOnWriteArrayList<>();
        annOther.addAsyncStanzaListener(stanza -> seen.add((Presence) stanza), new StanzaTypeFilter(Presence.class));
        try {
            DalService service = AppFlow.bindDalService().get();
            // The static getInstance is invoked by reflection with access checks turned off, hence
            // the null receiver.
            java.lang.reflect.Method getInstance = SipControl.class.getDeclaredMethod("getInstance", android.content.Context.class);
            getInstance.setAccessible(true);
            SipControl sip = (SipControl) getInstance.invoke(null, context);

            // The call connects: SipControl tells the service.
            service.update(sip, new Pair<>(SipControl.State.INV_CONNECTING, pjsip_status_code.PJSIP_SC_OK));

            ChatTestSupport.waitFor(() -> {
                for (Presence p : seen) {
                    // Presences from the "peer" resource are skipped, so only a dnd presence from
                    // another of Ann's resources, the app's, passes the wait.
                    if (p.getMode() == Presence.Mode.dnd && !"peer".equals(String.valueOf(p.getFrom().getResourceOrNull()))) return true;
                }
                return false;
            });
        } finally {
            // The second client is disconnected whether or not the wait succeeded.
            annOther.disconnect();
        }
    }
}
