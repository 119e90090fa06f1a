package com.ixvaza.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvaza.android.model.DalAccount;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webapi.WebApiServer;

/**
 * The app signs in to the chat server with the account its web login returned, and its presence
 * reaches a contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmppManagerTest {

    private WebApiServer server;
    private XMPPTCPConnection peer;

    @After
    public void tearDown() {
        // The disconnect is started but not awaited here. The next class's resetChat waits for it.
        XmppManager.getInstance(RuntimeEnvironment.getApplication()).asyncDisconnect();
        // Both can still be null if the test failed before setting them.
        if (peer != null) peer.disconnect();
        if (server != null) server.stop();
    }

    @Test
    public void connectsAndPublishesPresence() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        server = ChatTestSupport.startServers();
        // The chat singletons are reset after the servers start, so this test's manager uses this
        // test's context.
        ChatTestSupport.resetChat(context);
        String ann = ChatTestSupport.newCustomer("ann@example.com", "Ann");
        String bob = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        DalAccount account = ChatTestSupport.logIn(context, "ann@example.com");

        XmppManager xmpp = ChatTestSupport.connectApp(context, account);
        // The app's chat user is the name the web login registered for Ann.
        assertEquals(ann, xmpp.getFullJid().getLocalpart().toString());

        // Bob asks for Ann's presence; the app accepts every subscription request.
        peer = ChatTestSupport.peer(bob);
        Roster roster = Roster.getInstanceFor(peer);
        // Ann's JID uses the domain the peer's server reports.
        BareJid annJid = JidCreate.bareFrom(ann + "@" + peer.getXMPPServiceDomain());
        // Adding the entry sends Bob's subscription request to Ann.
        roster.createEntry(annJid, "Ann", null);
        // Returns as soon as Ann shows as available, which needs the app to have accepted the
        // request.
        ChatTestSupport.waitFor(() -> roster.getPresence(annJid).isAvailable());

        // No call service client is bound here, so the app shows itself as away.
        Presence presence = roster.getPresence(annJid);
        // Available but in away mode.
        assertEquals(Presence.Mode.away, presence.getMode());
        assertTrue(xmpp.getConnection().isAuthenticated());
    }
}
