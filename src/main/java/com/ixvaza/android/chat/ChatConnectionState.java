package com.ixvaza.android.chat;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The chat connection shared by XmppManager: set once the connection is authenticated, dropped
 * when a refresh finds it closed.
 */
public class ChatConnectionState {

    private static volatile XMPPConnection connection;

    public static void setConnection(XMPPConnection conn) {
        connection = conn;
        // A connection that is not yet connected and authenticated is dropped at once. The field
        // only ever keeps one that passed this check.
        refresh();
    }

    /** Re-reads the state of the shared connection; a closed one is dropped. */
    public static void refresh() {
        // The volatile field is read once so both checks test the same object.
        XMPPConnection conn = connection;
        if ((conn != null) && !(conn.isConnected() && conn.isAuthenticated())) {
            connection = null;
        }
    }
}
