/*
 * Holds a chat room's id, name, subject, description and its occupants, each keyed by occupant id
 * with a MUC Light affiliation. Occupants whose affiliation is none stay in the map, but member
 * counts, member lists, member names and isMember all leave them out. Only code in this package
 * can add occupants or set the name, subject and description, through package-private methods.
 * Lookups by id go straight to the map, while owner and member queries scan all of its values.
 */
package com.ixvaza.android.chat.rooms;

import android.content.Context;
import android.text.TextUtils;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.model.DalAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.muclight.MUCLightAffiliation;

/**
 * Entity class representing a chat room.
 */
public class Room {

    private String id;
    private String name;
    private String subject;
    private String description;
    /**
     * Keyed by occupant id; an occupant with affiliation none is kept here even after it stops
     * counting as a member.
     */
    private Map<String, Occupant> occupants;

    public Room(String id) {
        this.id = id;

        occupants = new HashMap<>();
    }

    public static String generateDefaultName(Context context, String roomId) {
        // Takes the localized group label plus at most the first 7 characters of the id; Math.min
        // keeps an id shorter than 7, such as "abc", from throwing.
        return context.getString(R.string.group) + " " + roomId.substring(0, Math.min(7, roomId.length()));
    }

    void addOccupant(String occupantId, MUCLightAffiliation affiliation) {
        // put replaces any entry with the same id, so adding an id again updates its affiliation.
        occupants.put(occupantId, new Occupant(occupantId, affiliation));
    }

    public int getMemberCount() {
        int count = 0;
        for (Occupant occupant : occupants.values()) {
            // With occupants a (member), b (none) and c (owner), the count is 2.
            if (occupant.affiliation == MUCLightAffiliation.none) {
                continue;
            }
            count++;
        }
        return count;
    }

    public List<Occupant> getMembers() {
        List<Occupant> members = new ArrayList<>();
        for (Occupant occupant : occupants.values()) {
            if (occupant.affiliation == MUCLightAffiliation.none) {
                continue;
            }
            members.add(occupant);
        }
        return members;
    }

    public MUCLightAffiliation getAffiliation(String occupantId) {
        Occupant occupant = occupants.get(occupantId);
        // Returns null for an unknown id, which is distinct from MUCLightAffiliation.none for a
        // removed occupant.
        return occupant != null ? occupant.getAffiliation() : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // The count in parentheses excludes occupants whose affiliation is none.
        return name + " (" + getMemberCount() + ")";
    }

    public Occupant getOccupant(String occupantId) {
        return occupants.get(occupantId);
    }

    public Collection<Occupant> getOccupants() {
        // A read-only view backed by the map, so later additions show through it.
        return Collections.unmodifiableCollection(occupants.values());
    }

    public Occupant getOwner() {
        // HashMap order is unspecified, so if several occupants are owners, whichever one the
        // iteration reaches first is returned; null if there are none.
        for (Occupant occupant : occupants.values()) {
            if (occupant.getAffiliation() == MUCLightAffiliation.owner) {
                return occupant;
            }
        }
        return null;
    }

    public String getOwnerId() {
        Occupant occupant = getOwner();
        return occupant == null ? null : occupant.getId();
    }

    public String getMemberNames(Context context) {
        DalAccount account = DalSessionManager.getInstance(context).getAccount();
        // With no account, username is "" and matches no occupant unless that occupant's id is
        // also empty.
        String username = (account == null) ? "" : account.getUserName();
        boolean currentUserIsMember = false;
        StringBuilder membersListBuilder = new StringBuilder();
        for (Occupant occupant : occupants.values()) {
            if (occupant.affiliation == MUCLightAffiliation.none) {
                continue; // Skip because current member has since been removed from group.
            } else if (TextUtils.equals(occupant.getId(), username)) {
                currentUserIsMember = true;
            } else {
                String name = ContactManager.getInstance(context).getNameById(occupant.getId());
                // Contacts without a known name are left out of the list, but they still count in
                // getMemberCount.
                if (!TextUtils.isEmpty(name)) {
                    membersListBuilder.append(membersListBuilder.length() == 0 ? "" : ", ").append(name);
                }
            }
        }
        if (currentUserIsMember) {
            // The current user is always placed last as "You". For example, other members Ann and
            // Bo plus the current user give "Ann, Bo, You".
            membersListBuilder.append(membersListBuilder.length() == 0 ? "" : ", ").append("You");
        }
        return membersListBuilder.toString();
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMember(String occupantId) {
        Occupant occupant = occupants.get(occupantId);
        return occupant != null && occupant.getAffiliation() != MUCLightAffiliation.none;
    }

    public boolean isCurrentUserOwner(Context context) {
        DalAccount account = DalSessionManager.getInstance(context).getAccount();
        // A null username finds no occupant, so the method returns false when there is no account.
        String username = (account == null) ? null : account.getUserName();
        return isOwner(username);
    }

    public boolean isOwner(String occupantId) {
        Occupant occupant = occupants.get(occupantId);
        return occupant != null && occupant.getAffiliation() == MUCLightAffiliation.owner;
    }

    void setName(String name) {
        this.name = name;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String toString() {
        return "\n  mId:          " + id +
               "\n  mName:        " + name +
               "\n  mSubject:     " + subject +
               "\n  mOccupantMap: " + occupants;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public static class Occupant {
        private String id;
        private MUCLightAffiliation affiliation;

        public Occupant(String occupantId, MUCLightAffiliation affiliation) {
            this.id = occupantId;
            this.affiliation = affiliation;
        }

        public MUCLightAffiliation getAffiliation() {
            return affiliation;
        }

        public String getId() {
            return id;
        }

        void setAffiliation(MUCLightAffiliation affiliation) {
            this.affiliation = affiliation;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Requires the exact class, not a subclass, and compares only ids, so two occupants
            // with different affiliations are still equal.
            if (obj != null && Occupant.class == obj.getClass()) {
                return ((Occupant) obj).id.equals(id);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the id; this throws if the id is null.
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "\n    mOccupantId:  " + id +
                   "\n    mAffiliation: " + affiliation;
        }
    }
}
