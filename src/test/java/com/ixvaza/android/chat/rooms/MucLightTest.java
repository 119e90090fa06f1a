/*
 * Runs group chats end to end: the app logs in as Ann, and Bob is a separate XMPP connection to
 * the same chat server. setUp resets the chat state, starts the servers, creates both customers,
 * logs Ann in and connects Bob. Every Message stanza Bob receives is collected in bobInbox, and
 * bobGot and find search that inbox by room and by payload. The tests cover a group the app
 * creates, with messages both ways, delivery receipts counted per member, and a group made while
 * the app was offline, which is synced when it connects.
 */
package com.ixvaza.android.chat.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.MucLightUtils;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.xmpp.ChatTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webapi.WebApiServer;
import standin.xmpp.ChatServers;

/**
 * Groups over MUC Light against the real server: the app's user Ann and Bob, a plain XMPP
 * client, in rooms of the muclight service. Renaming, describing, adding, removing, making admin,
 * leaving and disbanding run through the group screens in GroupScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MucLightTest {

    private Application context;
    private WebApiServer server;
    private XMPPTCPConnection bob;
    private String annUser;
    private String bobUser;
    private DalAccount annAccount;
    /**
     * Written from Smack's listener thread while the test thread iterates it in find; a
     * CopyOnWriteArrayList lets each loop run over a snapshot, so there is no
     * ConcurrentModificationException.
     */
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ChatTestSupport.resetChat(context);
        server = ChatTestSupport.startServers();
        annUser = ChatTestSupport.newCustomer("ann@example.com", "Ann");
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        annAccount = ChatTestSupport.logIn(context, "ann@example.com");
        bob = ChatTestSupport.peer(bobUser);
        // The cast is safe because the StanzaTypeFilter passes only Message stanzas to the
        // listener.
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
    }

    @After
    public void tearDown() throws Exception {
        ChatTestSupport.resetChat(context);
        // The null checks cover a setUp that threw before peer or startServers returned, so
        // tearDown does not hide the original failure.
        if (bob != null) bob.disconnect();
        if (server != null) server.stop();
    }

    private static String newRoomId() {
        // A fresh random id per test means rooms and messages left on the server by other tests
        // never pass find's room-prefix check.
        return UUID.randomUUID().toString();
    }

    private Jid roomJid(String roomId) throws Exception {
        // Builds the room's bare JID on the muclight subdomain, for example
        // "<roomId>@muclight.<domain>".
        return JidCreate.entityBareFrom(roomId + "@muclight." + ChatServers.domain());
    }

    private Message bobGot(String roomId, String namespace) throws Exception {
        // waitFor does not hand back the match, so find runs again after it. The inbox is only
        // appended to, so the first match found while waiting is still the first match on this
        // second pass.
        ChatTestSupport.waitFor(() -> find(roomId, namespace) != null);
        return find(roomId, namespace);
    }

    private Message find(String roomId, String namespace) {
        for (Message m : bobInbox) {
            // Room stanzas come from the room JID, so the sender must start with the room id plus
            // "@"; the "@" keeps another room whose id merely begins with this one from matching.
            // A null namespace asks for any non-empty body. Otherwise it asks for an "x" extension
            // in that namespace, such as the muclight affiliations notice.
            if (m.getFrom() != null && m.getFrom().toString().startsWith(roomId + "@")
                    && (namespace == null ? m.getBody() != null && !m.getBody().isEmpty() : m.getExtension("x", namespace) != null)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void createdGroupCarriesMessagesBothWays() throws Exception {
        ChatTestSupport.connectApp(context, annAccount);
        String roomId = newRoomId();

        assertEquals(1, MucLightUtils.createRoom(context, roomId, "Trip", "Plans", Arrays.asList(bobUser)));
        Room room = ChatRoomManager.getInstance(context).getRoom(roomId);
        assertNotNull(room);
        assertEquals("Trip", room.getName());
        assertTrue(room.isOwner(annUser));
        assertTrue(room.isMember(bobUser));
        assertNotNull("Bob is told he was added", bobGot(roomId, "urn:xmpp:muclight:0#affiliations"));

        assertEquals(1, DalChatManager.getInstance(context).sendMessage("Hello group", null, null, roomId));
        Message got = bobGot(roomId, null);
        assertEquals("Hello group", got.getBody());
        // In a MUC Light room the sender's resource is the occupant's bare JID:
        // "<roomId>@muclight.<domain>/<annUser>@<domain>".
        assertEquals(roomId + "@muclight." + ChatServers.domain() + "/" + annUser + "@" + ChatServers.domain(), got.getFrom().toString());

        // Bob writes to the room's bare JID as groupchat. The test waits for Ann's store to hold
        // the row, then checks that the sender saved in room_user_id is Bob's user name.
        Message reply = new Message(roomJid(roomId), Message.Type.groupchat);
        reply.setBody("Hello Ann");
        bob.sendStanza(reply);
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, roomId, "Hello Ann", "_id") != null);
        assertEquals(bobUser, ChatTestSupport.storedColumn(context, roomId, "Hello Ann", "room_user_id"));
    }

    @Test
    public void deliveryReceiptsOfMembersWhoseIdsContainAnotherAreEachCounted() throws Exception {
        // Bobby's user name is Bob's with one more character.
        String bobbyUser = bobUser + "1";
        ChatServers.register(bobbyUser, "secret-bobby", "Bobby", "bobby@example.com");
        XMPPTCPConnection bobby = ChatTestSupport.peer(bobbyUser);
        try {
            ChatTestSupport.connectApp(context, annAccount);
            String roomId = newRoomId();
            assertEquals(1, MucLightUtils.createRoom(context, roomId, "Trip", "Plans", Arrays.asList(bobUser, bobbyUser)));
            assertEquals(1, DalChatManager.getInstance(context).sendMessage("Hello group", null, null, roomId));
            // The stanza id Bob received is the id his and Bobby's receipts refer to.
            String messageId = bobGot(roomId, null).getStanzaId();

            // Bobby's receipt goes first on purpose. The stored room_user_id is split on "|" and
            // compared element by element, so after Bobby's receipt "bob1" does not count as
            // "bob". Bob's own receipt must then add a separate entry before the second wait ends.
            for (XMPPTCPConnection member : Arrays.asList(bobby, bob)) {
                Message receipt = new Message(roomJid(roomId), Message.Type.groupchat);
                receipt.addExtension(new DeliveryReceipt(messageId));
                member.sendStanza(receipt);
                String user = member == bob ? bobUser : bobbyUser;
                ChatTestSupport.waitFor(() -> Arrays.asList(String.valueOf(ChatTestSupport.storedColumn(context, roomId,
                        "Hello group", "room_user_id")).split("\\|")).contains(user));
            }
        } finally {
            // tearDown only disconnects bob, so Bobby's extra connection is closed here even when
            // an assertion fails.
            bobby.disconnect();
        }
    }

    @Test
    public void roomsAndRecentMessagesAreSyncedAtConnect() throws Exception {
        // While the app is offline, Bob makes a group with Ann and writes in it.
        String roomId = newRoomId();
        MultiUserChatLight bobsRoom = MultiUserChatLightManager.getInstanceFor(bob).getMultiUserChatLight(JidCreate.entityBareFrom(roomJid(roomId)));
        // Ann's bare JID is the only occupant Bob adds; the second call narrows the Jid to the
        // EntityBareJid type the room manager takes.
        bobsRoom.create("Offline group", Arrays.<Jid>asList(JidCreate.entityBareFrom(annUser + "@" + ChatServers.domain())));
        Message early = new Message(roomJid(roomId), Message.Type.groupchat);
        early.setBody("Written while you were away");
        bob.sendStanza(early);
        // A hundred more follow, so the first is not on the archive's newest page.
        for (int i = 1; i <= 100; i++) {
            Message more = new Message(roomJid(roomId), Message.Type.groupchat);
            more.setBody("More " + i);
            bob.sendStanza(more);
        }
        // The room reflects each message to its occupants, Bob included. Seeing "More 100" come
        // back shows the server has routed the last of the 101 messages before the app connects.
        ChatTestSupport.waitFor(() -> bobInbox.stream().anyMatch(m -> "More 100".equals(m.getBody())));

        ChatTestSupport.connectAppThenIdle(context, annAccount,
                () -> ChatTestSupport.storedColumn(context, roomId, "More 100", "_id") != null);

        // The room itself arrives through the sync, so the test waits for it before reading its
        // name.
        ChatTestSupport.waitFor(() -> ChatRoomManager.getInstance(context).getRoom(roomId) != null);
        assertEquals("Offline group", ChatRoomManager.getInstance(context).getRoom(roomId).getName());
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, roomId, "Written while you were away", "_id") != null);
        assertEquals(bobUser, ChatTestSupport.storedColumn(context, roomId, "Written while you were away", "room_user_id"));
    }
}
