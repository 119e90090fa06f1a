package com.ixvaza.android.chat.rooms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.MucLightUtils;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.fcm.DalFcmService;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.EventLogger;
import com.ixvaza.android.xmpp.JidUtils;
import com.ixvaza.android.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomConfiguration;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;

/**
 * Provides and manages access to the information of the rooms a user can see. The rooms are kept
 * in memory and in the local database, and are synced with the XMPP server by this manager.
 * Do not call any of the methods of this class on the main thread, as some of them may block.
 */
public class ChatRoomManager {

    /**
     * Tag for the Log calls below; debug diagnostics are built into local strings and not logged
     * through it.
     */
    private static final String TAG = "e";

    /**
     * Only the application context is stored (see getInstance), so the static field does not hold
     * an activity or service.
     */
    @SuppressLint("StaticFieldLeak")
    private static ChatRoomManager instance = null;
    // We store a map of the rooms and all of their occupants for quick access to the room info
    private Map<String, Room> rooms;
    private Context context;
    /**
     * Filled lazily by updatePreviousInfoCache or updateCacheEntry; stays null until one of them
     * runs, which the lookup methods check for.
     */
    private Map<String, CachedRoomInfo> previousInfoCache;      // The previous info of rooms
                                                                // updated locally, by room id


    /**
     * The information that needs to be saved between chat room info updates, key'd by room id.
     */
    private static class CachedRoomInfo {
        /**
         * The room version. Room stores it as its description, and these fields mirror that.
         */
        String version;
        String name;
        String subject;
        String ownerId;
    }


    /**
     * Builds a fresh rooms map from the database in two passes: rooms first, then occupants. The
     * order matters because occupant rows are attached only to rooms loaded in the first pass.
     * Occupant rows with an unknown room id or a null occupant id are dropped.
     */
    private static Map<String, Room> createRoomMapFromDb(Context context) {
        long startTime = System.currentTimeMillis();
        Map<String, Room> newRooms = new HashMap<>();
        // A null cursor skips both passes and returns an empty map. The empty map then replaces
        // the null field in getRoom, so the database is not read again until reset().
        Cursor c = ChatDatabaseHelper.getInstance(context).getCursorForChatRooms();
        if (c != null) {
            while ((c.moveToNext())) {
                String roomId = c.getString(c.getColumnIndexOrThrow("room_id"));
                String name = c.getString(c.getColumnIndexOrThrow("room_name"));
                String subject = c.getString(c.getColumnIndexOrThrow("room_subject"));
                String version = c.getString(c.getColumnIndexOrThrow("room_version"));
                Room room = new Room(roomId);
                room.setName(name);
                room.setSubject(subject);
                // The room version is kept in the description field; every version comparison in
                // this class reads getDescription().
                room.setDescription(version);
                newRooms.put(roomId, room);
            }
            // Closed before the same variable is reused for the occupants cursor.
            c.close();
            // Now get all of the occupants from the database
            c = ChatDatabaseHelper.getInstance(context).getCursorForChatRoomOccupants();
            if (c != null) {
                while ((c.moveToNext())) {
                    String occupantId = c.getString(c.getColumnIndexOrThrow("occupant_id"));
                    String affiliationString = c.getString(c.getColumnIndexOrThrow("affiliation"));
                    MUCLightAffiliation affiliation;
                    try {
                        // An unparsable affiliation string, including a null one, is loaded as
                        // none instead of failing the whole load.
                        affiliation = MUCLightAffiliation.fromString(affiliationString);
                    } catch (Exception e) {
                        affiliation = MUCLightAffiliation.none;
                    }
                    String roomId = c.getString(c.getColumnIndexOrThrow("room_id"));
                    Room room = newRooms.get(roomId);
                    if (room != null && occupantId != null) {
                        room.addOccupant(occupantId, affiliation);
                    }
                }
                c.close();
            }
        }
        if (DalApplication.DEBUG) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            String message = Thread.currentThread() + " Chat rooms map created from database - generation time: " + elapsedTime;
        }
        return newRooms;
    }

    /**
     * Get an instance of the rooms manager. The instance always keeps the application-scope
     * context of the given context.
     * @param context The context
     * @return The instance of the class
     */
    public static synchronized ChatRoomManager getInstance(Context context) {
        // Created only on first use. The rooms map is loaded lazily by getRoom, not here.
        if (instance == null) {
            instance = new ChatRoomManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * rooms starts null; null means "not loaded from the database yet" and triggers a load in
     * getRoom.
     */
    private ChatRoomManager(Context context) {
        this.context = context;
        this.rooms = null;
    }

    /**
     * Check if the room corresponding to the given jid and version needs to be updated from the
     * remote server.
     *
     * @param jid     The id as a Jid of a chat room as it "is" on the XMPP server.
     * @param version To be checked against what is saved locally.
     */
    private boolean isRoomInfoUpdateRequired(Jid jid, String version) {
        // An empty local part means nothing to check, so the method reports that no update is
        // needed.
        String roomId = JidUtils.getLocalpartString(jid);
        if (!TextUtils.isEmpty(roomId)) {
            Room room = getRoom(roomId);
            if (room == null) {
                // This room is not saved locally yet, so its full info must be retrieved
                if (DalApplication.DEBUG) {
                    String message = "No local record for room " + roomId + ", room info update required.";
                }
                return true;
            } else if (!TextUtils.equals(room.getDescription(), version)) {
                if (DalApplication.DEBUG) {
                    String message = "New room version for room " + roomId + ", room info update required.";
                }
                return true;
            } else {
                if (DalApplication.DEBUG) {
                    String message = "Room version unchanged for room " + roomId + ", room info update not required.";
                }
            }
        }
        return false;
    }

    /**
     * Debug-only formatter. A null map gives an empty string.
     */
    private String roomMapToString(Map<String, Room> rooms) {
        if (rooms == null) {
            Log.w(TAG, "logHelper");
            return "";
        }
        String customerId;
        DalAccount account = DalSessionManager.getInstance(context).getAccount();
        // With no account or email, an empty id is used, so the affiliation column looks up an
        // empty user.
        if (account != null && account.getUserName() != null) {
            customerId = account.getUserName();
        } else {
            customerId = "";
        }
        StringBuilder sb = new StringBuilder();
        for (Room r : rooms.values()) {
            sb.append("\n  ").append(r.getId()).append(" | ").append(r.getDescription()).append(" | ").append(r.getDisplayName()).append(" | ").append(r.getAffiliation(customerId)).append("\n");
        }
        sb.append("\n  ").append(rooms.size()).append(" rooms");
        return sb.toString();
    }

    private String cacheToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Full previous room info cache:");
        // Throws if previousInfoCache is null. It is called only right after that cache has been
        // created or filled.
        for (Entry<String, CachedRoomInfo> entry : previousInfoCache.entrySet()) {
            sb.append("\nroom: ").append(entry.getKey())
                    .append("\n   version: ").append(entry.getValue().version)
                    .append("\n   name:    ").append(entry.getValue().name)
                    .append("\n   subject: ").append(entry.getValue().subject)
                    .append("\n   ownerId: ").append(entry.getValue().ownerId);
        }
        return sb.toString();
    }

    /**
     * Reset the singleton instance of this manager so that it will be re-created upon the next
     * use, including reloading all rooms from the database.
     */
    public static synchronized void reset() {
        // Drops the instance together with its in-memory rooms and previous-info cache; the next
        // getInstance starts empty, and the next getRoom reloads from the database.
        instance = null;
    }

    /**
     * Retrieve the recent messages of each of the passed in rooms.
     *
     * @param rooms The rooms, as a Map of JID --> version.
     */
    private void removeRooms(Map<Jid, String> rooms) {
        if (rooms != null) {
            for (Entry<Jid, String> entry : rooms.entrySet()) {
                String roomId = JidUtils.getLocalpartString(entry.getKey());
                if (!TextUtils.isEmpty(roomId)) {
                    MucLightUtils.getMamArchiveFromLatest(context, roomId);
                }
            }
        }
    }

    /**
     * Retrieve the recent messages of each of the passed in rooms, starting with the given room.
     *
     * @param rooms  The rooms, as a Map of JID --> version
     * @param roomId The room id to prioritize at the top of the list of rooms
     */
    private void removeRoomsPrioritized(Map<Jid, String> rooms, String roomId) {
        // Same as removeRooms, but the room matching roomId is fetched first. If roomId is not
        // among the rooms, the order is simply the map's iteration order.
        if (rooms != null) {
            // Copy the room ids into a list, with the prioritized room first
            List<String> roomIds = new LinkedList<>();
            for (Entry<Jid, String> entry : rooms.entrySet()) {
                String id = JidUtils.getLocalpartString(entry.getKey());
                if (!TextUtils.isEmpty(id)) {
                    if (id.equals(roomId)) {
                        // Inserted at the head so it is fetched before all others. LinkedList
                        // makes the insert at index 0 cheap.
                        roomIds.add(0, id);
                    } else {
                        roomIds.add(id);
                    }
                }
            }

            for (String id : roomIds) {
                MucLightUtils.getMamArchiveFromLatest(context, id);
            }
        }
    }

    /**
     * Save the given room's info to the map, database and contact list. May do network operations.
     * Do not call this from the main thread.
     *
     * @param roomId   The room id as we store it locally without the servicename domain part
     * @param roomInfo The room info to be saved or updated
     */
    private void saveRoomInfo(String roomId, MUCLightRoomInfo roomInfo) {
        // A null roomInfo, for example a failed fetch, leaves everything unchanged and sends no
        // broadcast.
        if (roomInfo != null) {
            ArrayList<String> currentMembers;
            MUCLightRoomConfiguration roomConfig = roomInfo.getConfiguration();
            Map<Jid, MUCLightAffiliation> remoteOccupantsByJid = roomInfo.getOccupants();
            boolean roomChanged = false;
            int numMembers = remoteOccupantsByJid != null ? remoteOccupantsByJid.size() : 0;
            // Collects every occupant that the server reported. It is used to spot local occupants
            // who are gone, and then added to the contacts.
            currentMembers = new ArrayList<>(numMembers);
            Room localRoom = getRoom(roomId);
            if (localRoom == null) {
                // Room does not yet exist, create it and insert it into the database
                localRoom = new Room(roomId);
                roomChanged = true;
                String roomName = null;
                String roomSubject = null;
                String description = null;
                // Without a configuration, the new room is stored with a null name, subject and
                // version. The next version check will therefore always ask for an update.
                if (roomConfig != null) {
                    roomName = roomConfig.getRoomName();
                    localRoom.setName(roomName);
                    roomSubject = roomConfig.getSubject();
                    localRoom.setSubject(roomSubject);
                    description = roomInfo.getVersion();
                    localRoom.setDescription(description);
                }
                ChatDatabaseHelper.getInstance(context).insertRoom(roomId, roomName, roomSubject, description);
                // Create all of the occupants and insert them into the database
                if (remoteOccupantsByJid != null) {
                    for (Entry<Jid, MUCLightAffiliation> occupant : remoteOccupantsByJid.entrySet()) {
                        String username = JidUtils.getLocalpartString(occupant.getKey());
                        if (!TextUtils.isEmpty(username)) {
                            // Update the local room representation
                            MUCLightAffiliation newAffiliation = occupant.getValue();
                            localRoom.addOccupant(username, newAffiliation);
                            // Update the database too
                            String newAffiliationString = (newAffiliation == null) ? null : newAffiliation.toString();
                            ChatDatabaseHelper.getInstance(context).insertRoomOccupant(username, newAffiliationString, roomId);
                            currentMembers.add(username);
                        }
                    }
                }
                // Add room to map
                synchronized (this) {
                    // If the map is not loaded yet, the room is not added here. It appears when
                    // getRoom next loads from the database, where it was just inserted.
                    if (rooms != null) {
                        rooms.put(roomId, localRoom);
                    }
                }
            } else {
                // Room already exists, update its info and save it to the database if its info has changed
                if (roomConfig != null) {
                    // A change to name, subject or version rewrites all three fields locally and
                    // in the database.
                    if (!TextUtils.equals(localRoom.getName(), roomConfig.getRoomName()) ||
                            !TextUtils.equals(localRoom.getSubject(), roomConfig.getSubject()) ||
                            !TextUtils.equals(localRoom.getDescription(), roomInfo.getVersion())) {
                        roomChanged = true;
                        // Must run before the setters below, so the cache holds the values from
                        // before the new version.
                        if (!TextUtils.equals(localRoom.getDescription(), roomInfo.getVersion())) {
                            // Room's version is being updated, save current info into cache in case we need it later
                            updatePreviousInfoCache(localRoom);
                        }
                        // Update the local room representation
                        localRoom.setName(roomConfig.getRoomName());
                        localRoom.setSubject(roomConfig.getSubject());
                        localRoom.setDescription(roomInfo.getVersion());
                        // Update the database too
                        ChatDatabaseHelper.getInstance(context).updateRoom(roomId, roomConfig.getRoomName(), roomConfig.getSubject(), roomInfo.getVersion());
                    }
                }
                if (remoteOccupantsByJid != null) {
                    for (Entry<Jid, MUCLightAffiliation> remoteOccupant : remoteOccupantsByJid.entrySet()) {
                        String username = JidUtils.getLocalpartString(remoteOccupant.getKey());
                        if (!TextUtils.isEmpty(username)) {
                            MUCLightAffiliation newAffiliation = remoteOccupant.getValue();
                            Room.Occupant dbOccupant = localRoom.getOccupant(username);
                            if (dbOccupant == null) {
                                roomChanged = true;
                                // Update the local room representation
                                localRoom.addOccupant(username, newAffiliation);
                                // Update the database too
                                String newAffiliationString = (newAffiliation == null) ? null : newAffiliation.toString();
                                ChatDatabaseHelper.getInstance(context).insertRoomOccupant(username, newAffiliationString, roomId);
                            } else if (dbOccupant.getAffiliation() != newAffiliation) {
                                roomChanged = true;
                                // Update the local room representation
                                dbOccupant.setAffiliation(newAffiliation);
                                // Update the database too
                                String newAffiliationString = (newAffiliation == null) ? null : newAffiliation.toString();
                                ChatDatabaseHelper.getInstance(context).updateRoomOccupantAffiliation(username, newAffiliationString, roomId);
                            }
                            currentMembers.add(username);
                        }
                    }
                    // Runs only when the server sent an occupant map. Without one, no local
                    // occupant is marked as gone.
                    if (verifyActiveOccupants(currentMembers, localRoom)) {
                        roomChanged = true;
                    }
                }
            }
            // Save all members to the contact list
            ContactManager.getInstance(context).addContactsByIds(currentMembers);

            // One broadcast per call, no matter how many fields changed. Listeners get only the
            // room id.
            if (roomChanged) {
                // Notify listeners that the room's info has changed
                Intent i = new Intent();
                i.setAction("com.ixvaza.android.ACTION_ROOM_INFO_CHANGE");
                i.putExtra("room_id", roomId);
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * Update the cache with the most recent room's info data before it is updated. If the room
     * already has an entry then it will be overwritten, so it should be called only once per
     * actual room change, before the room's info is changed.
     * @param room The room whose current info is to be cached.
     */
    private void updatePreviousInfoCache(Room room) {
        // Create the cache if needed and build off of what's there, if anything
        if (previousInfoCache == null) {
            previousInfoCache = new HashMap<>();
        }
        CachedRoomInfo roomInfo = previousInfoCache.get(room.getId());
        if (roomInfo == null) {
            roomInfo = new CachedRoomInfo();
            previousInfoCache.put(room.getId(), roomInfo);
        }
        roomInfo.version = room.getDescription();
        roomInfo.name = room.getName();
        roomInfo.subject = room.getSubject();
        roomInfo.ownerId = room.getOwnerId();
        if (DalApplication.DEBUG) {
            String message = "(1) Previous room info cache updated. " + cacheToString();
        }
    }

    /**
     * Verify that each of the occupants in a given room are still active in that room. Any occupants
     * who are not found in the list of current members will be flagged as no longer being a
     * participant in the room.
     *
     * @param currentMembers The list of all current members of the room
     * @param room           The room to verify the occupants of
     * @return True if the room was changed in any way, false if no occupants of the room need to be
     * updated
     */
    private boolean verifyActiveOccupants(List<String> currentMembers, Room room) {
        // Occupants are never removed. Missing ones get affiliation none, so the room keeps a
        // record of past members.
        boolean roomChanged = false;
        Collection<Room.Occupant> localMembers = room.getOccupants();
        for (Room.Occupant occupant : localMembers) {
            String occupantId = occupant.getId();
            // If the occupant is not in the current members list from the server, flag them as having left the room
            if (!TextUtils.isEmpty(occupantId) && !currentMembers.contains(occupant.getId()) &&
                    occupant.getAffiliation() != MUCLightAffiliation.none) {
                if (DalApplication.DEBUG) {
                    String message = "verifyActiveOccupants(): User " + occupantId + " no longer in room " + room.getId();
                }
                // Update the local room representation
                MUCLightAffiliation newAffiliation = MUCLightAffiliation.none;
                occupant.setAffiliation(newAffiliation);
                // Update the database too
                String newAffiliationString = newAffiliation.toString();
                ChatDatabaseHelper.getInstance(context).updateRoomOccupantAffiliation(occupantId, newAffiliationString, room.getId());
                roomChanged = true;
            }
        }
        return roomChanged;
    }

    /**
     * Check if the current user is still an occupant of any locally saved rooms which are no
     * longer among their rooms on the XMPP server. If so then their affiliation in those rooms is
     * set to none.
     *
     * @param numDiscoResults The number of rooms found in the most recent XMPP disco request
     * @param existingRooms   The rooms of the current user on the XMPP server
     */
    private void verifyCurrentUsersOccupiedRooms(int numDiscoResults, Map<Jid, String> existingRooms) {
        // Stop if the number of parsed rooms doesn't match the number of discovered rooms
        if (numDiscoResults != existingRooms.size()) {
            return;
        }

        List<String> existingRoomIds = new ArrayList<>(existingRooms.keySet().size());
        for (Jid roomJid : existingRooms.keySet()) {
            String id = JidUtils.getLocalpartString(roomJid);
            if (!TextUtils.isEmpty(id)) {
                existingRoomIds.add(id);
            }
        }

        DalAccount account = DalSessionManager.getInstance(context).getAccount();
        String customerId;
        if (account != null && account.getUserName() != null) {
            customerId = account.getUserName();
        } else {
            customerId = "";
        }
        // Loop through the rooms current map looking for any room that the current user is still an
        // occupant of but which they are no longer a member of on the server.
        boolean roomChanged;
        List<String> localRoomIds = new ArrayList<>();
        // Only ids are collected under the lock. The database writes and broadcasts below run
        // outside it.
        synchronized (this) {
            if (rooms != null) {
                for (Room r : rooms.values()) {
                    if (r.isMember(customerId)) {
                        localRoomIds.add(r.getId());
                    }
                }
            }
        }
        // What remains are rooms the user is a member of locally but that the server no longer
        // lists.
        localRoomIds.removeAll(existingRoomIds);
        for (String id : localRoomIds) {
            Room r = getRoom(id);
            if (r != null) {
                roomChanged = false;
                Room.Occupant occupant = r.getOccupant(customerId);
                // Sets none even if the occupant already has it. isMember filtered these rooms
                // earlier, so in the normal case the occupant is still active.
                if (occupant != null) {
                    if (DalApplication.DEBUG) {
                        String message = "verifyCurrentUsersOccupiedRooms(): Current user no longer in room " + id;
                    }
                    // Update the local room representation
                    MUCLightAffiliation newAffiliation = MUCLightAffiliation.none;
                    occupant.setAffiliation(newAffiliation);
                    // Update the database too
                    String newAffiliationString = newAffiliation.toString();
                    ChatDatabaseHelper.getInstance(context).updateRoomOccupantAffiliation(customerId, newAffiliationString, id);
                    roomChanged = true;
                }
                if (roomChanged) {
                    // Notify listeners that the room's info has changed
                    Intent i = new Intent();
                    i.setAction("com.ixvaza.android.ACTION_ROOM_INFO_CHANGE");
                    i.putExtra("room_id", id);
                    context.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Returns the cached room, loading the whole map from the database on first use. It may return
     * null if the room is unknown.
     */
    public Room getRoom(String roomId) {
        synchronized (this) {
            if (rooms != null) {
                return rooms.get(roomId);
            }
        }
        // Check if we are on the main thread and warn about it.
        if (Looper.getMainLooper().getThread().equals(java.lang.Thread.currentThread())) {
            Log.e(TAG, "About to call createRoomMapFromDb() from the main thread!");
        }
        // Map needs to be created from the database. This is a slow operation, so it is done
        // outside of the synchronized block.
        Map<String, Room> newRooms = createRoomMapFromDb(context);
        if (DalApplication.DEBUG) {
            String message = "Rooms manager rooms after creation from database: " + roomMapToString(newRooms);
        }
        // Now that we have the rooms map, re-enter synchronized block and update instance variable.
        // A map another thread set meanwhile stays: rooms it put there since are not in this load.
        synchronized (this) {
            if (rooms == null) {
                rooms = newRooms;
            }
            return rooms.get(roomId);
        }
    }

    /**
     * Get the name and subject of a room. Returns the current information of the room if its
     * version matches, and falls back to previously cached name and subject information, if
     * available.
     * @param roomId The id of the room not including the service or domain name parts.
     * @param roomVersion The version of the room being requested.
     * @return The pair of the room's name and the room's subject.
     */
    public Pair<String, String> getRoomNameAndSubject(String roomId, String roomVersion) {
        // Try to get the most current with the given version
        Room room = getRoom(roomId);
        // Throws NullPointerException if roomVersion is null. The cache fallback returns an
        // earlier state even if it belongs to a different version than the one requested.
        if (room != null && roomVersion.equals(room.getDescription())) {
            return new Pair<>(room.getName(), room.getSubject());
        }
        if (previousInfoCache == null) {
            return null;
        }
        // Get from the cache what it had before
        CachedRoomInfo info = previousInfoCache.get(roomId);
        if (info != null) {
            return new Pair<>(info.name, info.subject);
        }
        return null;
    }

    /**
     * Get the owner's id of a room. Returns the current information of the room if its version
     * matches, and falls back to previously cached owner's id information, if available.
     * @param roomId The id of the room not including the service or domain name parts.
     * @param roomVersion The version of the room being requested.
     * @return The owner's id of the room
     */
    public String getOwnerId(String roomId, String roomVersion) {
        // Try to get the most current with the given version
        Room room = getRoom(roomId);
        // Same version match and cache fallback as getRoomNameAndSubject; a null roomVersion
        // throws here too.
        if (room != null && roomVersion.equals(room.getDescription())) {
            return room.getOwnerId();
        }
        if (previousInfoCache == null) {
            return null;
        }
        // Get from the cache what it had before
        CachedRoomInfo info = previousInfoCache.get(roomId);
        if (info != null) {
            return info.ownerId;
        }
        return null;
    }

    /**
     * Record locally that a user has left a room. This does not have any interaction with the XMPP
     * server. The user's affiliation is set to "none", unless they already have that affiliation,
     * and the room's version is updated if it has changed.
     *
     * @param roomId  The id of the room that was left
     * @param userId  The id of the user who left
     * @param roomVersion The version of the room that has been left
     * @return True if this action has changed the room and false if it has not.
     */
    public boolean hasLeftTheRoom(String roomId, String userId, String roomVersion) {
        Room room = getRoom(roomId);
        if (room != null) {
            // Find the occupant inside the room
            Room.Occupant occupant = room.getOccupant(userId);
            if (occupant != null) {
                String occupantId = occupant.getId();
                // Returns false if the user is already none, even when roomVersion differs; the
                // version is then not updated.
                if (!TextUtils.isEmpty(occupantId) && occupant.getAffiliation() != MUCLightAffiliation.none) {
                    if (DalApplication.DEBUG) {
                        String message = "hasLeftTheRoom(): User " + occupantId + " has left room " + room.getId();
                    }
                    // Update the local room representation
                    MUCLightAffiliation newAffiliation = MUCLightAffiliation.none;
                    occupant.setAffiliation(newAffiliation);
                    // Update the database too
                    String newAffiliationString = newAffiliation.toString();
                    ChatDatabaseHelper.getInstance(context).updateRoomOccupantAffiliation(occupantId, newAffiliationString, roomId);
                    // Update the room too, if the room version has changed
                    if (!TextUtils.equals(room.getDescription(), roomVersion)) {
                        room.setDescription(roomVersion);
                        ChatDatabaseHelper.getInstance(context).updateRoom(roomId, room.getName(), room.getSubject(), roomVersion);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determine if the current user is the room owner and therefore has administrator rights.
     *
     * @param roomId The id of the room in question
     * @return True if the user is the room owner, false otherwise
     */
    public boolean canCurrentUserAdminRoom(String roomId) {
        boolean canAdmin = false;
        Room room = getRoom(roomId);
        if (room != null) {
            canAdmin = room.isCurrentUserOwner(context);
        }
        return canAdmin;
    }

    /**
     * Set the affiliation value of the current user to none in all of their rooms on the XMPP
     * server.
     */
    public void removeCurrentUserFromRooms() {
        DalAccount account = DalSessionManager.getInstance(context).getAccount();
        if (account != null && !TextUtils.isEmpty(account.getUserName())) {
            ArrayList<String> userId = new ArrayList<>(1);
            userId.add(account.getUserName());
            // Make the current user be set to no affiliation in all of their rooms
            if (NetworkStateMonitor.isNetworkAvailable(context)) {
                XMPPConnection conn = XmppManager.getInstance(context).getConnection();
                if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
                    // Every room the server lists gets a request, whether or not it is saved
                    // locally.
                    Pair<Integer, Map<Jid, String>> result = MucLightUtils.getOccupiedRooms(context);
                    Map<Jid, String> currentUsersRooms = result == null ? null : result.second;
                    if (currentUsersRooms != null && currentUsersRooms.entrySet() != null) {
                        for (Entry<Jid, String> room : currentUsersRooms.entrySet()) {
                            String roomId = JidUtils.getLocalpartString(room.getKey());
                            if (!TextUtils.isEmpty(roomId)) {
                                MucLightUtils.changeRoomAffiliations(context, roomId, userId, MUCLightAffiliation.none);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve recent messages (MAM) for the given rooms.
     *
     * @param rooms                 The rooms in which we are an occupant, as retrieved from the
     *                              XMPP server by retrieveRemoteRoomsInfoAndSave()
     */
    public void retrieveRecentMessages(Map<Jid, String> rooms) {

        // Prioritize the room set by a push notification, if any
        String lastRoomId = DalFcmService.lastGroupRoomId;
        if (DalApplication.DEBUG) {
            String TAG = ChatRoomManager.TAG + " MAM";
            String message = "Retrieving recent messages for rooms." + (TextUtils.isEmpty(lastRoomId) ? "" : (" Prioritizing room " + lastRoomId));
        }

        if (TextUtils.isEmpty(lastRoomId)) {
            removeRooms(rooms);
        } else {
            DalFcmService.lastGroupRoomId = null;
            removeRoomsPrioritized(rooms, lastRoomId);
        }
    }

    /**
     * Sync a room to make sure that its occupant affiliations and room info are all correct and
     * are saved. This sync happens for a particular room {roomId} between the local room
     * representation and its values on the XMPP server.
     * @param roomId The room to be synced as the room id only without the service name
     * @param doVersionCheck If true, the locally stored version of the room is sent along with
     *                       the request for the room's info.
     */
    public void syncRoom(String roomId, boolean doVersionCheck) {
        EntityBareJid roomJid = MucLightUtils.createRoomJid(context, roomId);
        if (roomJid != null) {
            // A null jid means the room could not be resolved, so it is skipped
            refreshRoom(roomJid, doVersionCheck);
        }
    }

    /**
     * Retrieve the room information from the server and save it locally.
     * @param roomJid The room to retrieve as a full Jid.
     * @param roomVersion The locally known version of the room, or null.
     */
    public void fetchAndSaveRoom(Jid roomJid, String roomVersion) {
        String roomId = JidUtils.getLocalpartString(roomJid);
        if (!TextUtils.isEmpty(roomId)) {
            // A null roomVersion asks for the full room info.
            MUCLightRoomInfo roomInfo = MucLightUtils.getRoomInfo(context, roomJid, roomVersion);
            saveRoomInfo(roomId, roomInfo);
        }
    }

    /**
     * Refresh the information in a room from the server.
     *
     * @param roomJid The room's id as a full Jid.
     * @param doVersionCheck  If true, the locally stored version of the room, if any, is sent
     *                        along with the request for the room's info.
     */
    public void refreshRoom(Jid roomJid, boolean doVersionCheck) {
        String roomId = JidUtils.getLocalpartString(roomJid);
        if (!TextUtils.isEmpty(roomId)) {
            String roomVersion = null;
            // Get the room's current version if requested, but ignore it if the room doesn't reside locally
            if (doVersionCheck) {
                Room room = getRoom(roomId);
                if (room != null) {
                    roomVersion = room.getDescription();
                }
            }
            fetchAndSaveRoom(roomJid, roomVersion);
        }
    }

    /**
     * <strong>THIS IS A BLOCKING CALL. DO NOT CALL IT FROM THE MAIN THREAD.</strong>
     * Retrieve the current user's rooms from the XMPP server and save the info of every room that
     * needs updating, then verify that the user is still in the rooms saved locally.
     *
     * @param forceRefresh If true, every room is refreshed; otherwise only rooms whose version
     *                     differs from the local one, or which are not saved locally.
     * @return The current user's rooms on the XMPP server as a Map of JID --> version, or null.
     */
    public Map<Jid, String> retrieveRemoteRoomsInfoAndSave(boolean forceRefresh) {

        Map<Jid, String> currentUsersRooms = null;
        try {
            if (NetworkStateMonitor.isNetworkAvailable(context)) {

                XMPPConnection conn = XmppManager.getInstance(context).getConnection();
                if (conn != null && conn.isConnected() && conn.isAuthenticated()) {

                    // Get the current set of rooms from the XMPP server
                    Pair<Integer, Map<Jid, String>> result = MucLightUtils.getOccupiedRooms(context);
                    if (result != null) {
                        currentUsersRooms = result.second;
                        if (currentUsersRooms != null && currentUsersRooms.entrySet() != null) {
                            // Add all of the room occupants and room changes into the local database
                            for (Entry<Jid, String> room : currentUsersRooms.entrySet()) {
                                Jid roomId = room.getKey();
                                String roomVersion = room.getValue();
                                // Compare the local room's version to what the server has, if needed.
                                if (forceRefresh || isRoomInfoUpdateRequired(roomId, roomVersion)) {
                                    // Retrieve the new version of the room from the server
                                    fetchAndSaveRoom(roomId, null);
                                }
                            }
                            // Also check to verify that all of the current users' previously active
                            // rooms still contain them
                            verifyCurrentUsersOccupiedRooms(result.first, currentUsersRooms);
                            if (DalApplication.DEBUG) {
                                String message = "Rooms manager rooms after updating with retrieveRemoteRoomsInfoAndSave(): " + roomMapToString(rooms);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            EventLogger.logAnalyticsEvent(context, "de_error", "error_number", "001");
        }
        return currentUsersRooms;
    }

    /**
     * Update one or more values in the cache of a given room. Null values leave the cached value
     * unchanged.
     * @param roomId The id of the room whose cache information is being updated.
     * @param version The room's version.
     * @param name The room's name.
     * @param subject The room's subject.
     * @param ownerId The room owner's id.
     */
    public void updateCacheEntry(String roomId, String version, String name, String subject, String ownerId) {
        if (previousInfoCache == null) {
            previousInfoCache = new HashMap<>();
        }
        CachedRoomInfo cachedRoom = previousInfoCache.get(roomId);
        if (cachedRoom == null) {
            cachedRoom = new CachedRoomInfo();
            previousInfoCache.put(roomId, cachedRoom);
        }

        // Update the room in the cache as appropriate
        cachedRoom.version = version == null ? cachedRoom.version : version;
        cachedRoom.name = name == null ? cachedRoom.name : name;
        cachedRoom.subject = subject == null ? cachedRoom.subject : subject;
        cachedRoom.ownerId = ownerId == null ? cachedRoom.ownerId : ownerId;

        if (DalApplication.DEBUG) {
            String message = "(2) Previous room info cache updated. " + cacheToString();
        }
    }

}
