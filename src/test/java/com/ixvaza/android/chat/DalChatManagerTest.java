/*
 * Tests one-to-one chat between the app, logged in as Ann, and Bob, a second XMPP connection that
 * records every message stanza he gets in bobInbox. setUp resets the chat store, starts the
 * servers, creates both customers, connects the app and connects Bob; tearDown resets again and
 * closes Bob and the server. Because stanzas arrive on other threads, each test acts on one side
 * and then polls with ChatTestSupport.waitFor: for the stored message rows, read column by column
 * through storedColumn, for delivery receipts in both directions, for the notification and for the
 * effect of deleting a conversation.
 */
package com.ixvaza.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContacts;
import com.ixvaza.android.xmpp.ChatTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webapi.WebApiServer;

/**
 * One-to-one chat against the real server: the app's user Ann chats with Bob, a
 * plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DalChatManagerTest {

    private Application context;
    private WebApiServer server;
    private XMPPTCPConnection bob;
    private String bobUser;
    /**
     * A CopyOnWriteArrayList because Bob's async listener adds to it on a Smack thread while the
     * test thread iterates it.
     */
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Resetting before the servers start clears chat data left by an earlier test, so rows
        // found later belong to this one.
        ChatTestSupport.resetChat(context);
        server = ChatTestSupport.startServers();
        ChatTestSupport.newCustomer("ann@example.com", "Ann");
        // newCustomer returns the user name that serves as Bob's chat address and as the key of
        // his thread in the app's database.
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        // A customer with a caller ID has finished the sign-up; only then are chats notified.
        server.setCallerId("ann@example.com", "+15550100001");
        ChatTestSupport.connectApp(context, ChatTestSupport.logIn(context, "ann@example.com"));
        bob = ChatTestSupport.peer(bobUser);
        // The filter passes only Message stanzas, so the cast in the listener cannot fail.
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
    }

    @After
    public void tearDown() throws Exception {
        ChatTestSupport.resetChat(context);
        // The null checks let tearDown run even when setUp failed before these were assigned.
        if (bob != null) bob.disconnect();
        if (server != null) server.stop();
    }

    /**
     * Polls until a message with exactly that body is in the inbox, then looks it up again,
     * because waitFor hands back no value.
     */
    private Message bobReceived(String body) throws Exception {
        ChatTestSupport.waitFor(() -> find(body) != null);
        return find(body);
    }

    private Message find(String body) {
        for (Message m : bobInbox) {
            if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    @Test
    public void sentMessageReachesContactAndIsMarkedDelivered() throws Exception {
        // sendMessage returns 1 here for the one message sent to Bob.
        assertEquals(1, DalChatManager.getInstance(context).sendMessage("Hello Bob", null, null, bobUser));

        Message got = bobReceived("Hello Bob");
        assertEquals(Message.Type.chat, got.getType());
        assertNotNull("the app asks for a delivery receipt", got.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
        // The stanza id is what Bob's receipt must name for the app to match the receipt to its
        // stored row.
        String id = got.getStanzaId();
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, bobUser, "Hello Bob", "_id") != null);
        // storedColumn returns column values as strings, so "0" marks the row as outgoing.
        assertEquals("0", ChatTestSupport.storedColumn(context, bobUser, "Hello Bob", "incoming"));

        // The receipt goes back to the address the message came from and carries no body.
        Message receipt = new Message(got.getFrom(), Message.Type.chat);
        receipt.addExtension(new DeliveryReceipt(id));
        bob.sendStanza(receipt);

        // The wait accepts neither null nor zero: only a positive delivery_time shows that the app
        // matched the receipt to this message and stamped it.
        ChatTestSupport.waitFor(() -> {
            String delivered = ChatTestSupport.storedColumn(context, bobUser, "Hello Bob", "delivery_time");
            return delivered != null && Long.parseLong(delivered) > 0;
        });
    }

    @Test
    public void receivedMessageIsStoredNotifiedAndAcknowledged() throws Exception {
        DalContacts contacts = new DalContacts();
        contacts.add(new DalContact(bobUser, "", "", "Bob", "bob@example.com"));
        // Bob is saved as a contact first so the notification can show the name from Ann's contact
        // list.
        assertTrue(ContactManager.getInstance(context).saveContacts(contacts));
        Message hi = new Message(JidCreate.entityBareFrom(
                ChatTestSupport.annJid(context)), Message.Type.chat);
        hi.setBody("Hi Ann");
        // The request makes the app answer with a receipt that carries hi's stanza id, which the
        // wait below looks for.
        hi.addExtension(new DeliveryReceiptRequest());
        bob.sendStanza(hi);

        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, bobUser, "Hi Ann", "_id") != null);
        // "1" marks the stored row as incoming.
        assertEquals("1", ChatTestSupport.storedColumn(context, bobUser, "Hi Ann", "incoming"));

        // The app confirms the delivery to Bob ...
        ChatTestSupport.waitFor(() -> {
            for (Message m : bobInbox) {
                // DeliveryReceipt.from returns null for inbox messages that carry no receipt, and
                // those are skipped.
                DeliveryReceipt r = DeliveryReceipt.from(m);
                if (r != null && hi.getStanzaId().equals(r.getId())) return true;
            }
            return false;
        });
        // ... and shows a notification for the chat.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ChatTestSupport.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // Only the first notification is read; the test expects this chat's notification to be
        // that one.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hi Ann", shadowOf(n).getContentText().toString());
        // ... under the name Ann's contact list gives the sender.
        assertEquals("Bob", shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void deletedThreadLosesItsMessages() throws Exception {
        // This message asks for no receipt; the test only needs it stored.
        Message hi = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        hi.setBody("To be deleted");
        bob.sendStanza(hi);
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, bobUser, "To be deleted", "_id") != null);

        // deleteConversation must report more than zero removed rows for Bob's thread.
        assertTrue(ChatDatabaseHelper.getInstance(context).deleteConversation(bobUser) > 0);

        Cursor c = ChatDatabaseHelper.getInstance(context).getMessagesCursor(bobUser);
        assertEquals(0, c.getCount());
        c.close();
        Cursor threads = ChatDatabaseHelper.getInstance(context).getConversationsCursor();
        // Every remaining thread is checked, so the assertion holds whether other threads exist or
        // none remain.
        while (threads.moveToNext()) {
            assertTrue(!bobUser.equals(threads.getString(threads.getColumnIndexOrThrow("user"))));
        }
        threads.close();
    }
}
