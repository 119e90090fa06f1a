/*
 * Wraps the MUC Light group-chat operations of the app's XMPP connection: creating and destroying
 * rooms, changing members and configuration, reading room info, listing the service's rooms, and
 * pulling message archives (MAM). Each network operation first requires a connected and
 * authenticated connection, then resolves the MUC Light service domain through
 * resolveServiceDomain, which caches the first domain the server reports until resetServiceDomain
 * clears it. Room JIDs are built as roomId + "@" + that domain, while user JIDs use the
 * connection's own XMPP service domain. Before sending a change, each operation stores the room id
 * in lastConfigRoomId or lastAffiliationRoomId, so processConfigurationsChangeExtension and
 * processAffiliationsChangeExtension can tell the server's echo of a local change from a remote
 * one. Those two methods also rewrite the incoming notification's body into readable lines of
 * text.
 */
package com.ixvaza.android.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.xmpp.DalDiscoverItems;
import com.ixvaza.android.xmpp.DalDiscoverItemsProvider;
import com.ixvaza.android.xmpp.JidUtils;
import com.ixvaza.android.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class MucLightUtils {

    /**
     * Base log tag; the archive methods append " MAM" or " MAM_" to it for their debug messages.
     */
    private static final String logTag = "d";

    /**
     * Cached MUC Light service domain. It is null until lookupServiceDomains succeeds and again
     * after resetServiceDomain. It is read through getServiceDomain and written under the class
     * lock.
     */
    private static DomainBareJid mucLightServiceDomain;

    /**
     * Room id of the last configuration change sent from this client. It is set before the
     * request, and cleared on failure or when processConfigurationsChangeExtension consumes a
     * notification for the same room. Only one room is remembered, so a second change overwrites
     * the first.
     */
    private static String lastConfigRoomId;
    /**
     * Room id of the last affiliation-type request sent from this client: an affiliation change, a
     * room creation or a room destruction. processAffiliationsChangeExtension compares incoming
     * notifications against it and clears it on a match. A failed request also clears it.
     */
    private static String lastAffiliationRoomId;


    /**
     * Joins non-empty lines with "\n" between them only, so the result never starts or ends with a
     * newline. Null or empty lines are dropped. Example: appending "A", "" and "B" to an empty
     * builder gives "A\nB".
     */
    private static void appendLine(String line, final StringBuilder result) {
        if (!TextUtils.isEmpty(line)) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(line);
        }
    }

    /**
     * Returns -1 when not connected or the connection.isAuthenticated() check fails, 0 when an exception occurs,
     * and otherwise the code from applyRoomAffiliations.
     */
    public static int changeRoomAffiliations(Context context, String roomId, Collection<String> users, MUCLightAffiliation affiliation) {
        // -1 is kept when the connection check fails. A JID or send failure inside the try turns
        // it into 0.
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                HashMap<Jid, MUCLightAffiliation> usersAffiliations = new HashMap<Jid, MUCLightAffiliation>();
                // An empty users collection still reaches applyRoomAffiliations, with an empty
                // map.
                for (String jidStr : users) {
                    // Each entry is taken as a local part and joined with the value of
                    // connection.getXMPPServiceDomain() after "@". Duplicate users collapse into one map key.
                    Jid jid = JidCreate.entityBareFrom(jidStr + "@" + connection.getXMPPServiceDomain());
                    usersAffiliations.put(jid, affiliation);
                }
                // applyRoomAffiliations repeats the connection check. If the connection drops in
                // between, it can still return -1, and that value is passed through unchanged.
                result = applyRoomAffiliations(context, roomId, usersAffiliations);
            } catch (Exception e) {
                // A local part that cannot form a valid JID throws inside JidCreate and ends here
                // with result 0. The map built so far is discarded.
                if (DalApplication.DEBUG) {
                    String logMessage = "Error in changeRoomAffiliations(..., " + affiliation + "): " + e;
                }
                result = 0;
            }
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.changeRoomAffiliations(..., " + affiliation + ") resultCode: " + result;
        }
        return result;
    }

    /**
     * Sends one affiliation change for the room and then refetches the room's full info, because a
     * null version is passed to fetchAndSaveRoom. It returns 1 on success and 0 on any exception.
     * It returns -1 when the connection is not ready or no service domain could be resolved.
     */
    private static int applyRoomAffiliations(Context context, String roomId, HashMap<Jid, MUCLightAffiliation> usersAffiliations) {
        long startTime = System.currentTimeMillis();
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                // If the service lookup failed, no request is sent and -1 is returned.
                if (serviceDomain != null) {
                    EntityBareJid roomJid = JidCreate.entityBareFrom(roomId + "@" + serviceDomain);
                    MultiUserChatLight roomManager = MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(roomJid);
                    // The marker is set before the request, so the notification the server sends
                    // for this change can be matched as local.
                    lastAffiliationRoomId = roomId;
                    roomManager.changeAffiliations(usersAffiliations);
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Changed affiliations for room ID: " + roomId;
                    }
                    // A null version asks ChatRoomManager for the full room info rather than a
                    // versioned delta.
                    ChatRoomManager.getInstance(context).fetchAndSaveRoom(roomJid, null);
                    result = 1;
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Error in changeRoomAffiliations(): " + e;
                }
                result = 0;
                // The marker is cleared so that a later remote affiliation notification for this
                // room is not mistaken for this failed local request.
                lastAffiliationRoomId = null;
            }
        }
        // The elapsed time is only used in the debug message below.
        long endTime = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.changeRoomAffiliations() time: " + (endTime - startTime);
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.changeRoomAffiliations() resultCode: " + result;
        }
        return result;
    }

    /**
     * Sends up to two requests. The configuration request goes out only when roomName or custom is
     * non-null, and the subject request only when roomSubject is non-null. Example: only a subject
     * given → only changeSubject is sent. The result codes match applyRoomAffiliations: 1 on
     * success, 0 on exception, -1 when not connected or no domain.
     */
    public static int changeRoomConfiguration(Context context, String roomId, String roomName, String roomSubject, HashMap<String, String> custom) {
        long startTime = System.currentTimeMillis();
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                if (serviceDomain != null) {
                    EntityBareJid roomJid = JidCreate.entityBareFrom(roomId + "@" + serviceDomain);
                    MultiUserChatLight roomManager = MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(roomJid);
                    // The marker is set before either request, so their notifications are
                    // recognised as local by processConfigurationsChangeExtension.
                    lastConfigRoomId = roomId;
                    // setRoomConfigs may receive a null name when only custom values change, and a
                    // null map when only the name changes.
                    if (roomName != null || custom != null) {
                        roomManager.setRoomConfigs(roomName, custom);
                    }
                    // The subject is sent as its own request after the configuration. If the first
                    // request throws, the subject is not sent.
                    if (roomSubject != null) {
                        roomManager.changeSubject(roomSubject);
                    }
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Changed configuration of room ID: " + roomId;
                    }
                    // After both changes the full room info is fetched again, so the stored copy
                    // reflects the new name and subject.
                    ChatRoomManager.getInstance(context).fetchAndSaveRoom(roomJid, null);
                    result = 1;
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Error in changeRoomConfiguration(): " + e;
                }
                result = 0;
                // On failure the marker is dropped, so later notifications for this room count as
                // remote.
                lastConfigRoomId = null;
            }

        }
        long endTime = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.changeRoomConfiguration() time: " + (endTime - startTime);
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.changeRoomConfiguration() resultCode: " + result;
        }
        return result;
    }

    /**
     * Forces the next resolveServiceDomain call to ask the server again. It uses the same class
     * lock as the cache's other reads and writes.
     */
    public static synchronized void resetServiceDomain() {
        mucLightServiceDomain = null;
    }


    /**
     * Returns -1, 0 or 1 like the other room operations. Affiliated users are given as local parts
     * and joined like in changeRoomAffiliations.
     */
    public static int createRoom(Context context, String roomId, String roomName, String roomSubject, Collection<String> affiliatedUsers) {
        // Same flow and result codes as the other room operations. The room is created with the
        // given name, subject, no custom configuration and the listed occupants.
        long startTime = System.currentTimeMillis();
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                if (serviceDomain != null) {
                    EntityBareJid roomJid = JidCreate.entityBareFrom(roomId + "@" + serviceDomain);
                    MultiUserChatLight roomManager = MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(roomJid);
                    // Each affiliated user becomes local part + "@" + the connection's service
                    // domain. Example: "u1" on a connection whose domain is d gives u1@d, while
                    // the room itself lives under the MUC Light domain.
                    List localParts = new ArrayList<EntityBareJid>();
                    for (String localPart : affiliatedUsers) {
                        localParts.add(JidCreate.entityBareFrom((localPart + "@" + connection.getXMPPServiceDomain())));
                    }
                    // Creation uses the affiliation marker, so processAffiliationsChangeExtension
                    // treats the next affiliation notification for this room as local.
                    lastAffiliationRoomId = roomId;
                    // The null argument leaves the room's custom configuration empty.
                    roomManager.create(roomName, roomSubject, null, localParts);
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Created MUC light room with room ID: " + roomId;
                    }
                    // The new room is fetched in full and saved, so it appears locally without
                    // waiting for a notification.
                    ChatRoomManager.getInstance(context).fetchAndSaveRoom(roomJid, null);
                    result = 1;
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Error creating room: " + e;
                }
                result = 0;
                lastAffiliationRoomId = null;
            }

        }
        long endTime = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.createRoom() time: " + (endTime - startTime);
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.createRoom() resultCode: " + result;
        }
        return result;
    }

    /**
     * Destroys the room on the server, then fetches and saves the room again. Its result codes
     * match the other room operations.
     */
    public static int destroyRoom(Context context, String roomId) {
        long startTime = System.currentTimeMillis();
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                if (serviceDomain != null) {
                    EntityBareJid roomJid = JidCreate.entityBareFrom(roomId + "@" + serviceDomain);
                    MultiUserChatLight roomManager = MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(roomJid);
                    // Destruction shares the affiliation marker with the other member changes, so
                    // the resulting affiliation notification is matched as local.
                    lastAffiliationRoomId = roomId;
                    roomManager.destroy();
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Destoyed MUC light room with room ID: " + roomId;
                    }
                    ChatRoomManager.getInstance(context).fetchAndSaveRoom(roomJid, null);
                    result = 1;
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Error destroying room: " + e;
                }
                result = 0;
                // Clearing the marker on failure keeps a later remote notification for this room
                // from being treated as local.
                lastAffiliationRoomId = null;
            }
        }
        long endTime = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.destroyRoom() time: " + (endTime - startTime);
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.destroyRoom() resultCode: " + result;
        }
        return result;
    }

    /*
    * Sends a disco#items request, temporarily registering DalDiscoverItemsProvider to parse the response.
    * */
    private static DalDiscoverItems discoverRoomItems(XMPPConnection connection,
                                                      Jid entityID,
                                                      String afterMarker) throws InterruptedException, SmackException.NoResponseException, SmackException.NotConnectedException, XMPPException.XMPPErrorException {
        // A get IQ addressed to entityID. The reply is expected as a DalDiscoverItems, which the
        // provider swap below makes possible.
        DalDiscoverItems request = new DalDiscoverItems();
        request.setType(IQ.Type.get);
        request.setTo(entityID);
        // No marker means the first page, which is requested without an RSM element. Otherwise the
        // request asks for the items after that marker.
        if (!TextUtils.isEmpty(afterMarker)) {
            request.addExtension(RSMSet.newAfter(afterMarker));
        }

        // Temporarily replace the disco#items IQ provider.
        boolean queryProviderRemoved = false;
        // ProviderManager is a process-wide registry. The lookup captures whatever parser is
        // registered now so it can be put back afterwards.
        IQProvider existingProvider = ProviderManager.getIQProvider("query", DiscoverItems.NAMESPACE);
        if (DalApplication.DEBUG) {
            String logMessage = "Existing disco#items IQ provider: " + existingProvider;
        }
        // The swap happens only when the registered parser is not already a
        // DalDiscoverItemsProvider. The flag records that a swap happened, so the finally block
        // restores only what this call changed.
        if (!(existingProvider instanceof DalDiscoverItemsProvider)) {
            DalDiscoverItemsProvider newProvider = new DalDiscoverItemsProvider();
            ProviderManager.addIQProvider("query", DiscoverItems.NAMESPACE, newProvider);
            queryProviderRemoved = true;
            if (DalApplication.DEBUG) {
                String logMessage = "Changed disco#items IQ provider to: " + ProviderManager.getIQProvider("query", DiscoverItems.NAMESPACE);
            }
        }

        Stanza discoResult;
        try {
            // nextResultOrThrow blocks for the reply and throws on an error IQ or a timeout. The
            // finally block restores the registry in every one of these cases.
            discoResult = connection.createStanzaCollectorAndSend(request).nextResultOrThrow();
        } finally {
            // Restore the original provider, or remove the temporary one if there was none.
            if (queryProviderRemoved) {
                // When no parser existed before, the temporary one is removed instead of being
                // replaced.
                if (existingProvider == null) {
                    ProviderManager.removeIQProvider("query", DiscoverItems.NAMESPACE);
                } else {
                    ProviderManager.addIQProvider("query", DiscoverItems.NAMESPACE, existingProvider);
                }
                if (DalApplication.DEBUG) {
                    String logMessage = "Restoring disco#items IQ provider to: " + ProviderManager.getIQProvider("query", DiscoverItems.NAMESPACE);
                }
            }
        }
        // The cast relies on a DalDiscoverItemsProvider having parsed the reply, either the
        // temporary one or one already registered.
        return (DalDiscoverItems) discoResult;
    }


    /**
     * Makes the notice text the message's only body. setBody adds a body beside the server's empty
     * one, and getBody may then return the empty one.
     */
    private static void replaceBody(Message message, CharSequence text) {
        // The bodies are copied into a new list first, so removing them does not modify the
        // collection being iterated.
        for (Message.Body body : new ArrayList<>(message.getBodies())) {
            message.removeBody(body);
        }
        // When no line was built, the text is empty and the message is left with that empty text
        // as its only body.
        message.setBody(text);
    }

    /**
     * Synchronized read of the cached domain. It pairs with the synchronized writes in
     * lookupServiceDomains and resetServiceDomain.
     */
    private synchronized static DomainBareJid getServiceDomain() {
        return mucLightServiceDomain;
    }


    /*
     * Queries the current user's MAM (Message Archive Management) archive; the retrieved messages are not stored.
     * */
    public static void getMamArchiveForCurrentUser(final Context context) {
        // Switches the user's archive preference to all messages, then fetches the newest page of
        // up to 100 archived messages. It only logs them. result is used only in the debug
        // message, and nothing is returned or stored.
        long startTime = System.currentTimeMillis();
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                MamManager mamManager = MamManager.getInstanceFor(connection);
                if (DalApplication.DEBUG) {
                    String logMessage = "userMamManager.getArchiveAddress() => " + mamManager.getArchiveAddress();
                }

                // This call changes the archive preference on the server as a side effect, before
                // any message is read.
                MamManager.MamPrefsResult enableResult = mamManager.enableMamForAllMessages();
                if (DalApplication.DEBUG) {
                    String logMessage = "userMamManager.enableMamForAllMessages() => " + enableResult;
                }

                MamManager.MamQueryArgs.Builder queryBuilder = MamManager.MamQueryArgs.builder();
                // Page size 100 combined with queryLastPage asks for the newest 100 messages, not
                // the oldest.
                queryBuilder.setResultPageSizeTo(100);
                queryBuilder.queryLastPage();

                MamManager.MamQuery userResults = mamManager.queryArchive(queryBuilder.build());
                if (DalApplication.DEBUG) {
                    String logMessage = "mamQuery: " + userResults;
                }
                if (DalApplication.DEBUG) {
                    String logMessage = "mamQuery.getMessages(): " + userResults.getMessages();
                }
                for (Message message : userResults.getMessages()) {
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " MAM message: " +
                                "\n   from: " + message.getFrom() +
                                "\n   to:   " + message.getTo() +
                                "\n   msg:  " + message.getBody()
                                + "\n   XML:  " + message.toXML(null);
                    }
                }

            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Error retrieving user MAM archive: " + e;
                }
                result = 0;
            }
        }
        long endTime = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.getMamArchiveForCurrentUser() time: " + (endTime - startTime);
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " DalMucLightUtils.getMamArchiveForCurrentUser() resultCode: " + result;
        }
    }

    /**
     * Fetches the room's archive from startDate onward and hands every result, oldest first, to
     * DalChatManager.handleMamResult. startDate may be null, which is what getMamArchiveFromLatest
     * passes when no activity is stored. The outcome is only logged: 1 on success, 0 on exception,
     * -1 when not connected or no domain.
     */
    public static void getMamArchiveForRoom(final Context context, String roomId, Date startDate) {
        long startTime = System.currentTimeMillis();
        int result = -1;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                if (serviceDomain != null) {
                    // Adds the start date as epoch milliseconds to the debug text, or nothing when
                    // no date is given.
                    final String dateTrace = startDate == null ? "" : " (" + startDate.getTime() + ")";

                    EntityBareJid roomJid = JidCreate.entityBareFrom(roomId + "@" + serviceDomain);
                    // A MamManager bound to the room JID queries the room's archive, not the
                    // user's own.
                    MamManager roomMamManager = MamManager.getInstanceFor(connection, roomJid);
                    final MamManager.MamQueryArgs.Builder queryBuilder = MamManager.MamQueryArgs.builder();
                    queryBuilder.setResultPageSizeTo(100);
                    queryBuilder.limitResultsSince(startDate);
                    // The first query returns the newest page within the date range. The loop
                    // below then walks backwards toward startDate.
                    queryBuilder.queryLastPage();
                    final MamManager.MamQueryArgs mamQuery = queryBuilder.build();

                    if (DalApplication.DEBUG) {
                        String mamLogTag = logTag + " MAM";
                        String logMessage = "Performing MAM query for roomId: " + roomId + " | since: " + startDate + dateTrace;
                    }

                    MamManager.MamQuery roomResults = roomMamManager.queryArchive(mamQuery);
                    if (roomResults != null) {
                        if (roomResults.getMessages() != null) {
                            if (DalApplication.DEBUG) {
                                String mamLogTag = logTag + " MAM_";
                                String logMessage = roomResults.getMessages().size() + " MAM messages for room " + roomId;
                            }
                        }

                        // Result extensions carry the forwarded message along with its archive
                        // data. These, rather than plain messages, are handed on.
                        List<org.jivesoftware.smackx.mam.element.MamElements.MamResultExtension> roomResultMessages = roomResults.getMamResultExtensions();
                        if (roomResultMessages != null) {
                            // Older pages are fetched until the archive reports completion and
                            // placed before the newer ones, keeping the list in archive order.
                            roomResultMessages = new ArrayList<>(roomResultMessages);
                            // pagePrevious(100) replaces the query's current page with the next
                            // older one. Example: 250 matching messages → the first page is
                            // 151–250, then 51–150 is inserted at the front, then 1–50, and the
                            // list ends in order 1–250. The loop stops when the archive reports
                            // completion or an older page comes back empty.
                            while (!roomResults.isComplete() && !roomResults.pagePrevious(100).isEmpty()) {
                                roomResultMessages.addAll(0, roomResults.getMamResultExtensions());
                            }
                            for (org.jivesoftware.smackx.mam.element.MamElements.MamResultExtension forwardedMsg : roomResultMessages) {
                                // Each result is handled in order, so older messages are processed
                                // before newer ones.
                                DalChatManager.getInstance(context).handleMamResult(forwardedMsg);
                            }
                        }
                        // 1 is recorded even when the result list was null and nothing was handed
                        // on.
                        result = 1;
                    }
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String mamLogTag = logTag + " MAM";
                    String logMessage = "Error retrieving room MAM archive: " + e;
                }
                result = 0;
            }
        }
        long endTime = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String mamLogTag = logTag + " MAM";
            String logMessage = Thread.currentThread() + " DalMucLightUtils.getMamArchiveForRoom() time: " + (endTime - startTime);
        }
        if (DalApplication.DEBUG) {
            String mamLogTag = logTag + " MAM";
            String logMessage = Thread.currentThread() + " DalMucLightUtils.getMamArchiveForRoom() resultCode: " + result;
        }
    }

    /**
     * Reads the stored last-activity time for the room and uses it as the lower bound for the room
     * archive query. 1 ms is added so the bound lies after the newest stored message's timestamp;
     * example: 1000 → since 1001. A value of 0 or below sends null, so the archive is walked
     * without a date bound.
     */
    public static void getMamArchiveFromLatest(final Context context, String roomId) {
        if (DalApplication.DEBUG) {
            String mamLogTag = logTag + " MAM";
            String logMessage = "Determining the latest timestamp for room " + roomId + " to use for the MAM query.";
        }
        // The time is read from the local chat database before any network call. Only a positive
        // value counts as a known last activity.
        long messageTimestamp = ChatDatabaseHelper.getInstance(context).getLastActivityTime(roomId);
        getMamArchiveForRoom(context, roomId, messageTimestamp > 0 ? new Date(messageTimestamp + 1) : null);
    }

    /**
     * Fetches a room's info from the server and saves it; the room info change broadcast tells
     * the screens. A null version asks for the full info. Blocking: call it off the main thread.
     */
    public static void requestRoomInfo(final Context context, String roomId, String version) {
        // createRoomJid returns null when not connected or when no service domain is known, and
        // then nothing is fetched.
        EntityBareJid roomJid = createRoomJid(context, roomId);
        if (roomJid != null) {
            ChatRoomManager.getInstance(context).fetchAndSaveRoom(roomJid, version);
        }
    }

    /**
     * Brings a room's messages up to date: fetches from the room archive what came after the
     * newest stored message. Blocking: call it off the main thread.
     */
    public static void syncRoom(final Context context, String roomId) {
        // The work happens in getMamArchiveFromLatest and its getMamArchiveForRoom call.
        getMamArchiveFromLatest(context, roomId);
    }

    /**
     * Looks the domain up only while the cache is empty, so a failed lookup is retried on the next
     * call. The class lock is held during the network lookup, so concurrent callers wait for it.
     * The result is the cached domain, or null when the server reported none.
     */
    public static synchronized DomainBareJid resolveServiceDomain(XMPPConnection connection) {
        if (getServiceDomain() == null) {
            lookupServiceDomains(connection);
        }
        if (getServiceDomain() != null) {
            return getServiceDomain();
        }
        return null;
    }

    /**
     * The JID's local part is used as the contact id. The contact is added if missing before its
     * name is read, so a name can be looked up for users not yet known locally.
     */
    private static String getContactName(Context context, Jid jid) {
        String contactId = JidUtils.getLocalpartString(jid);
        ContactManager.getInstance(context).addContactIfMissing(contactId);
        return ContactManager.getInstance(context).getNameById(contactId);
    }

    /**
     * Returns the reported room count paired with a map from room JID to room version. It returns
     * null when not connected, when no domain is resolved, or when any request fails, because
     * exceptions are caught here.
     */
    public static androidx.core.util.Pair<Integer, Map<Jid, String>> getOccupiedRooms(Context context) {
        androidx.core.util.Pair<Integer, Map<Jid, String>> occupiedRoomsInfo = null;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                if (serviceDomain != null) {
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Requesting occupied rooms from server.";
                    }
                    // fetchOccupiedRooms may send several requests, one per RSM page, before
                    // returning.
                    occupiedRoomsInfo = fetchOccupiedRooms(connection, serviceDomain);
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Number of occupied rooms reported by server: " + occupiedRoomsInfo.first;
                    }
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Number of occupied rooms received from server: " + (occupiedRoomsInfo.second == null ? 0 : occupiedRoomsInfo.second.size());
                    }
                    if (DalApplication.DEBUG) {
                        String logMessage = Thread.currentThread() + " Occupied rooms received from server: " + occupiedRoomsInfo.second;
                    }
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Error in getOccupiedRoomsInfo(): " + e;
                }
            }
        }
        return occupiedRoomsInfo;
    }

    /*
     * Collects all rooms of the service page by page, using RSM paging.
     * */
    private static androidx.core.util.Pair<Integer, Map<Jid, String>> fetchOccupiedRooms(XMPPConnection connection,
                                                                     DomainBareJid serviceDomain) throws InterruptedException, SmackException.NoResponseException, SmackException.NotConnectedException, XMPPException.XMPPErrorException {
        // The map stays null until the first page arrives. That null state is what marks the first
        // loop pass and triggers sizing from the reported count.
        Map<Jid, String> occupiedRooms = null;
        int totalCount = 0;
        String afterMarker = null;
        do {
            DalDiscoverItems pageResult = discoverRoomItems(connection, serviceDomain, afterMarker);
            if (DalApplication.DEBUG) {
                String logMessage = "pageResult.toXML(): " + pageResult.toXML(null);
            }
            // The page's room items are read here, before the RSM data that decides whether
            // another page follows.
            List<DalDiscoverItems.Item> pageItems = pageResult.getItems();
            if (DalApplication.DEBUG) {
                String logMessage = "pageItems.size(): " + pageItems.size();
            }
            RSMSet rsmSet = pageResult.getRsmSet();

            if (occupiedRooms == null) {
                // The total comes from the RSM count, or from the page size when the server sends
                // no RSM data. The capacity ceil(total / 0.75) fits every room without a resize at
                // the default load factor. Example: count 30 → 30 / 0.75 = 40.0 → capacity 40.
                totalCount = rsmSet != null ? rsmSet.getCount() : pageItems.size();
                occupiedRooms = new HashMap<Jid, String>((int) Math.ceil(totalCount / 0.75));
            }
            for (DalDiscoverItems.Item item : pageItems) {
                // Each room JID maps to the version from the disco item. A JID repeated across
                // pages overwrites its entry, so the map can end smaller than the count.
                occupiedRooms.put(item.getJid(), item.getVersion());
            }
            // The RSM last marker becomes the "after" marker of the next request. Without RSM data
            // the marker is null and the loop ends after one page. Example: count 25 in pages of
            // 10 → after the third page the map holds 25 ≥ 25, and the next line clears the
            // marker.
            afterMarker = rsmSet == null ? null : rsmSet.getLast();
            // Stop once all reported rooms have been received.
            afterMarker = afterMarker != null && occupiedRooms.size() >= rsmSet.getCount() ? null : afterMarker;

        } while (afterMarker != null);
        // The total is the count reported with the first page. It can differ from the map's size.
        return new androidx.core.util.Pair<>(totalCount, occupiedRooms);
    }


    /**
     * Fetches room info for a room JID. An empty or null version asks for the full info; otherwise
     * the request carries the known version. It returns null when not connected, on any exception,
     * or when the server reports the given version unchanged.
     */
    public static org.jivesoftware.smackx.muclight.MUCLightRoomInfo getRoomInfo(Context context, Jid jid, String version) {
        org.jivesoftware.smackx.muclight.MUCLightRoomInfo roomInfo = null;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                EntityBareJid roomJid = jid.asEntityBareJidIfPossible();
                MultiUserChatLight manager = MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(roomJid);
                if (DalApplication.DEBUG) {
                    String logMessage = Thread.currentThread() + " getRoomInfo() room: " + roomJid + " version:" + version;
                }
                // Without a known version, the plain full request is sent.
                if (TextUtils.isEmpty(version)) {
                    roomInfo = manager.getFullInfo();
                } else {
                    // An empty response (server version equals the queried one) ends in a ClassCastException.
                    try {
                        roomInfo = manager.getFullInfo(version);
                    } catch (ClassCastException ex) {
                        if (DalApplication.DEBUG) {
                            String logMessage = Thread.currentThread() + " getRoomInfo() room: " + roomJid + " version:" + version + " response is empty (seems that the server's version matches the one in the query).";
                        }
                    }
                }
                if (DalApplication.DEBUG) {
                    String logMessage = Thread.currentThread() + " getRoomInfo() room: " + roomJid + " version:" + version + " response complete.";
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Exception in getRoomInfo() room: " + jid.toString() + " version:" + version + " " + e;
                }
            }
        }
        return roomInfo;
    }


    /**
     * Builds roomId@serviceDomain. It returns null when not connected, when no domain resolves, or
     * when JID creation throws.
     */
    public static EntityBareJid createRoomJid(Context context, String roomId) {
        EntityBareJid roomJid = null;
        XMPPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                DomainBareJid serviceDomain = resolveServiceDomain(connection);
                if (serviceDomain != null) {
                    roomJid = JidCreate.entityBareFrom(roomId + "@" + serviceDomain);
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Exception in createRoomJidFromId() " + e;
                }
            }
        }
        return roomJid;
    }

    /**
     * Asks the server for its MUC Light services and caches the first one reported. An empty or
     * null list, or one of the caught network errors, leaves the cache untouched, so
     * resolveServiceDomain tries again on its next call.
     */
    private static void lookupServiceDomains(XMPPConnection connection) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                MultiUserChatLightManager mucLightManager = MultiUserChatLightManager.getInstanceFor(connection);
                List<DomainBareJid> mucLightServiceDomains = mucLightManager.getLocalServices();
                if (DalApplication.DEBUG) {
                    String logMessage = "mucLightServiceDomains: " + mucLightServiceDomains;
                }
                if (mucLightServiceDomains != null && mucLightServiceDomains.size() > 0) {
                    synchronized (MucLightUtils.class) {
                        // The write happens under the class lock, matching getServiceDomain and
                        // resetServiceDomain.
                        mucLightServiceDomain = mucLightServiceDomains.get(0);
                    }
                }
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
                if (DalApplication.DEBUG) {
                    String logMessage = "Exception getting MUC Light service domains: " + e;
                }
            }
        }
    }

    /*
    * Affiliations change includes addition / removal of participants as well as participants roles modifying (e.g. promoting someone to new owner etc.)
    * */
    public static boolean processAffiliationsChangeExtension(Context context, String roomId, Message message) {
        // Returns true only when the notification concerns the room of this client's last
        // affiliation request. The early returns below give false and leave both the body and the
        // marker untouched.
        boolean isLocalChange = false;

        org.jivesoftware.smackx.muclight.element.MUCLightElements.AffiliationsChangeExtension affiliationsChangeExtension = org.jivesoftware.smackx.muclight.element.MUCLightElements.AffiliationsChangeExtension.from(message);
        if (affiliationsChangeExtension == null) {
            return false;
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " AffiliationsChangeExtension found: " + affiliationsChangeExtension.toXML(null);
        }

        // The user's own full JID is needed to tell lines about the user apart from lines about
        // others. Without it, the notification is left as it is.
        EntityFullJid currentUserFullJid = XmppManager.getInstance(context).getFullJid();
        if (currentUserFullJid == null) {
            return false;
        }

        Map<Jid, MUCLightAffiliation> userAffiliations = affiliationsChangeExtension.getAffiliations();
        if (userAffiliations == null || userAffiliations.size() == 0) {
            return false;
        }

        // Clearing the marker on a match makes only the first matching notification count as
        // local.
        isLocalChange = TextUtils.equals(roomId, lastAffiliationRoomId);
        if (isLocalChange) {
            lastAffiliationRoomId = null;
        }

        // The previous version is used as a key to look up the owner stored for that version.
        // oldOwnerId stays null when there is no previous version, and the lookup may also yield
        // null.
        String oldOwnerId = affiliationsChangeExtension.getPrevVersion();
        if (oldOwnerId != null) {
            oldOwnerId = ChatRoomManager.getInstance(context).getOwnerId(roomId, oldOwnerId);
        }

        Jid sender = message.getFrom();
        // Remote changes trigger a refresh of the room from the sender's JID. Local ones skip it,
        // since the sending operation already refetched the room.
        if (!isLocalChange && sender != null) {
            ChatRoomManager.getInstance(context).refreshRoom(sender, true);
        }

        boolean needsNotifyChanges = false;
        StringBuilder result = new StringBuilder();
        String newOwnerId = null;
        // Each entry adds at most one line. The lines appear in the map's iteration order.
        for (Map.Entry<Jid, MUCLightAffiliation> entry : userAffiliations.entrySet()) {
            Jid userJid = entry.getKey();
            // Null keys and keys without a localpart are skipped without producing a
            // line.
            if (userJid == null || !userJid.hasLocalpart()) {
                continue;
            }
            MUCLightAffiliation affiliation = entry.getValue();
            // Users are compared by local part only, so the current user matches regardless of
            // domain or resource.
            boolean isCurrentUser = JidUtils.equalLocalparts(userJid, currentUserFullJid);
            // Affiliation none means the user left or was removed. For the current user, a destroy
            // extension on the same message selects the longer text.
            if (affiliation == MUCLightAffiliation.none) {
                if (isCurrentUser) {
                    if (message.getExtension("x", "urn:xmpp:muclight:0#destroy") == null) {
                        appendLine("You're no longer a participant in this group.", result);
                    } else {
                        appendLine("You're no longer a participant in this group. The group has been destroyed.", result);
                    }
                } else {
                    String userName = getContactName(context, userJid);
                    appendLine(userName + " is no longer a participant in this group.", result);
                }
                // Each none entry overwrites the flag, so whether the broadcast below is sent
                // depends on the last none entry in iteration order.
                needsNotifyChanges = ChatRoomManager.getInstance(context).hasLeftTheRoom(roomId, JidUtils.getLocalpartString(userJid), affiliationsChangeExtension.getVersion());
            } else if (affiliation == MUCLightAffiliation.member) {
                if (isCurrentUser) {
                    if (affiliationsChangeExtension.getPrevVersion() == null) {
                        appendLine("You have been added to this group.", result);
                    } else {
                        appendLine("You are no longer the group admin.", result);
                    }
                } else {
                    // getLocalpartOrThrow cannot throw here, because entries without a local part
                    // were skipped above. A user matching the old owner's id is reported as no
                    // longer admin instead of newly added.
                    if (userJid.getLocalpartOrThrow().equals(oldOwnerId)) {
                        String userName = getContactName(context, userJid);
                        appendLine(userName + " is no longer the group admin.", result);
                    } else {
                        String userName = getContactName(context, userJid);
                        appendLine(userName + " has been added to this group.", result);
                    }
                }
            } else if (affiliation == MUCLightAffiliation.owner) {
                if (isCurrentUser) {
                    if (affiliationsChangeExtension.getPrevVersion() == null) {
                        appendLine("You are the admin for this group.", result);
                    } else {
                        appendLine("You are now the admin for this group.", result);
                    }
                } else {
                    if (affiliationsChangeExtension.getPrevVersion() == null) {
                        String userName = getContactName(context, userJid);
                        appendLine(userName + " is the admin for this group.", result);
                    } else {
                        String userName = getContactName(context, userJid);
                        appendLine(userName + " is now the admin for this group.", result);
                    }
                }
                // With several owner entries, the last one in iteration order becomes the stored
                // owner.
                newOwnerId = JidUtils.getLocalpartString(userJid);
            }
        }
        String newVersion = affiliationsChangeExtension.getVersion();
        // The cache is updated only when the notification has a new version and names an owner.
        // The nulls leave name and subject unchanged as far as this call is concerned.
        if (newVersion != null && newOwnerId != null) {
            ChatRoomManager.getInstance(context).updateCacheEntry(roomId, newVersion, null, null, newOwnerId);
        }

        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " processAffiliationsChangeExtension() result: " + result.toString();
        }
        // The built lines replace the body. If no line was produced, the body becomes empty.
        replaceBody(message, result);

        // A room-info-change broadcast carries the room id as the "room_id" extra, so listeners
        // can reload that room.
        if (needsNotifyChanges) {
            final Intent intent = new Intent();
            intent.setAction("com.ixvaza.android.ACTION_ROOM_INFO_CHANGE");
            intent.putExtra("room_id", roomId);
            context.sendBroadcast(intent);
        }

        return isLocalChange;
    }

    /*
    * Configuration change includes changes of room properties like room name or subject.
    * */
    public static boolean processConfigurationsChangeExtension(Context context, String roomId, Message message) {
        // Returns true only when the notification concerns the room of this client's last
        // configuration change. Without the extension it returns false and leaves the message
        // untouched.
        boolean isLocalChange = false;

        org.jivesoftware.smackx.muclight.element.MUCLightElements.ConfigurationsChangeExtension configurationsChangeExtension = org.jivesoftware.smackx.muclight.element.MUCLightElements.ConfigurationsChangeExtension.from(message);
        if (configurationsChangeExtension == null) {
            return false;
        }
        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " ConfigurationsChangeExtension found: " + configurationsChangeExtension.toXML(null);
        }

        // A match clears the marker, so later notifications for the same room are treated as
        // remote.
        isLocalChange = TextUtils.equals(roomId, lastConfigRoomId);
        if (isLocalChange) {
            lastConfigRoomId = null;
        }

        androidx.core.util.Pair<String, String> oldRoomNameAndSubject = null;
        // The previous version is used only to look up the previously stored name and subject. The
        // new version is what gets stored as the cache version afterwards.
        String roomNode = configurationsChangeExtension.getPrevVersion();
        if (roomNode != null) {
            oldRoomNameAndSubject = ChatRoomManager.getInstance(context).getRoomNameAndSubject(roomId, roomNode);
        }

        String oldRoomName = null, oldRoomSubject = null;
        // When nothing is stored for the previous version, both old values stay null and the lines
        // below use the shorter "changed to" form.
        if (oldRoomNameAndSubject != null) {
            oldRoomName = oldRoomNameAndSubject.first;
            oldRoomSubject = oldRoomNameAndSubject.second;
        }

        StringBuilder result = new StringBuilder();
        String roomName = configurationsChangeExtension.getRoomName();
        // A line appears only for a non-empty new name. Example: old "A", new "B" gives: Group
        // name changed from "A" to "B".
        if (!TextUtils.isEmpty(roomName)) {
            if (TextUtils.isEmpty(oldRoomName)) {
                appendLine("Group name changed to \"" + roomName + "\"", result);
            } else {
                appendLine("Group name changed from \"" + oldRoomName + "\" to \"" + roomName + "\"", result);
            }
        }
        String roomSubject = configurationsChangeExtension.getSubject();
        // The description follows the same rule as the name, using the subject values.
        if (!TextUtils.isEmpty(roomSubject)) {
            if (TextUtils.isEmpty(oldRoomSubject)) {
                appendLine("Group description changed to \"" + roomSubject + "\"", result);
            } else {
                appendLine("Group description changed from \"" + oldRoomSubject + "\" to \"" + roomSubject + "\"", result);
            }
        }

        // roomNode now holds the new version, which is used as the key for the cache entry.
        roomNode = configurationsChangeExtension.getVersion();
        if (roomNode != null) {
            // The cache is updated only when the extension carries the new version. Name and subject
            // may be null and are passed through as they are.
            ChatRoomManager.getInstance(context).updateCacheEntry(roomId, roomNode, roomName, roomSubject, null);
        }

        Jid sender = message.getFrom();
        // As with affiliations, only remote changes trigger a refresh of the room from the
        // sender's JID.
        if (!isLocalChange && sender != null) {
            ChatRoomManager.getInstance(context).refreshRoom(sender, true);
        }

        if (DalApplication.DEBUG) {
            String logMessage = Thread.currentThread() + " processConfigurationsChangeExtension() result: " + result.toString();
        }
        // The message body becomes the readable summary of the change. When neither name nor
        // subject was set, the body is empty.
        replaceBody(message, result);

        return isLocalChange;
    }

}
