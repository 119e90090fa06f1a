/*
 * Builds the rows of a RecyclerView for one group: a header, one row per member and a footer, all
 * read from the Room that ChatRoomManager returns for the given id. The member list is built in
 * the constructor and again in refreshParticipants, and is reordered so owners come first and the
 * signed-in user comes last. onCreateViewHolder picks a holder by the view type from
 * getItemViewType, and onBindViewHolder fills it. Each button or row click is passed to the
 * GroupDetailsListener with the group id, the current text or the occupant id.
 */
package com.ixvaza.android.chat.rooms;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.model.DalAccount;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.muclight.MUCLightAffiliation;

/**
 * GroupDetails Adapterclass. Represents the groupdetails header, footer and member data needed to display group details.
 */
public class GroupDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for strings, colors, dimensions and the singleton managers on every bind.
     */
    private Context context;

    /**
     * Ordered members behind rows 1 to size. It is null when the room is not found or has no
     * member list.
     */
    private List<Room.Occupant> participants;

    /**
     * Looked up once in the constructor. Header and footer read its name, subject and id on each
     * bind, and so do the click handlers when they fire.
     */
    private Room group;

    /**
     * Note added to the header once the group has more than 10 members. It is kept here so a
     * rebind does not add a second copy and a later rebind can remove it.
     */
    private TextView receiptNoteView;

    /**
     * Receives every user action; the adapter itself only forwards ids and text.
     */
    private GroupDetailsListener listener;

    /**
     * context must be set before buildSortedParticipants runs, because the sort reads the session
     * account through it.
     */
    public GroupDetailsAdapter(Context context, String groupId, GroupDetailsListener listener) {
        this.context = context;
        group = ChatRoomManager.getInstance(context).getRoom(groupId);
        participants = buildSortedParticipants();
        this.listener = listener;
    }

    /**
     * Reorders the list from getMembers in place, moving owners to the front in the order met and
     * the signed-in user to the last slot. It returns null when there is no room or no member
     * list.
     */
    private List<Room.Occupant> buildSortedParticipants() {
        List<Room.Occupant> participantList = null;
        if (group != null) {
            participantList = group.getMembers();
            //sorting the participant list with admin on the top and currentUser at the bottom.

            DalAccount account = DalSessionManager.getInstance(context).getAccount();

            // Without an account nothing can be matched as the current user, so the list keeps the
            // order getMembers gave it.
            if (account != null && participantList != null) {
                int currentIndex = 0;
                for (Room.Occupant tempOccupant : participantList) {
                    // The current user is matched by id against the account user name, and that
                    // check runs before the owner check. An owner who is the current user
                    // therefore goes to the bottom, not the top.
                    if (tempOccupant.getId().equals(account.getUserName())) {
                        Collections.swap(participantList,
                                participantList.indexOf(tempOccupant), participantList.size() - 1);
                    } else if (tempOccupant.getAffiliation().equals(MUCLightAffiliation.owner)) {
                        // currentIndex is the next front slot, so owners fill 0, 1, 2 in turn.
                        // Example: [B, O, Me] with O an owner: O swaps with index 0 to give [O, B,
                        // Me], and Me swaps with itself at the last index.
                        Collections.swap(participantList,
                                participantList.indexOf(tempOccupant), currentIndex++);
                    }
                }
            }
        }

        return participantList;
    }

    public List<Room.Occupant> getParticipants() {
        return participants;
    }

    /**
     * Rebuilds the order from the room's current members and redraws every row, header and footer
     * included.
     */
    public void refreshParticipants() {
        participants = buildSortedParticipants();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds the header and footer to the member rows; 3 members give 5 items: header at 0,
        // members at 1 to 3, footer at 4.
        return participants.size() + 2;
    }

    // 0 = header, 1 = footer, 2 = participant row
    @Override
    public int getItemViewType(int position) {
        // The footer is always the position right after the last member, so the type depends on
        // the current participants size.
        if (position == 0) {
            return 0;
        } else if (position == (participants.size() + 1)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Binds by holder class rather than view type. Member rows map position to list index by
     * subtracting 1 for the header.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.groupNameView.setText(group.getName());

            headerViewHolder.changeNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.changeGroupName(group.getName());
                }
            });


            headerViewHolder.descriptionView.setText(group.getSubject());

            headerViewHolder.changeDescButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.changeDescription(group.getSubject());
                }
            });

            // getItemCount() minus the header and footer is the member count.
            String memberCount = String.format(context.getString(R.string.group_participants_and_count),
                    getItemCount()-2);
            headerViewHolder.memberCountView.setText(memberCount);

            headerViewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.inviteMembers();
                }
            });


            // The limit of 10 is also the number put into the note text.
            if (participants != null && participants.size() > 10) {
                // The note is created and appended to the header layout only once while it is
                // shown.
                if (receiptNoteView == null) {
                    receiptNoteView = new TextView(context);

                    String receiptMsg = String.format(context.getString(R.string.group_participant_max_for_receipts),
                            10);
                    receiptNoteView.setText(receiptMsg);
                    receiptNoteView.setGravity(Gravity.CENTER);
                    receiptNoteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    receiptNoteView.setTextColor(ContextCompat.getColor(context, R.color.dal_medium_dark_main));
                    int textPadding = context.getResources().getDimensionPixelSize(R.dimen.chat_info_text_padding);
                    receiptNoteView.setPadding(textPadding, textPadding, textPadding, textPadding);

                    headerViewHolder.headerLayout.addView(receiptNoteView);
                }

            } else if (receiptNoteView != null) {
                // Removed once the group has 10 or fewer members; clearing the field lets it be
                // built again if the group grows past 10.
                headerViewHolder.headerLayout.removeView(receiptNoteView);
                receiptNoteView = null;
            }

        } else if (holder instanceof FooterViewHolder) {

            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            footerViewHolder.leaveButton.setText(context.getString(R.string.group_leave));

            footerViewHolder.leaveButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context,
                    R.drawable.icon_exit), null, null, null);

            footerViewHolder.leaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.leaveGroup(group.getId());
                }
            });

            DalAccount account = DalSessionManager.getInstance(context).getAccount();
            // buid stays null when no account is signed in, and isMember decides the leave
            // button's visibility from it.
            String buid = null;
            if (account != null) {
                buid = account.getUserName();
            }

            if (group.isMember(buid)) {
                footerViewHolder.leaveButton.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.leaveButton.setVisibility(View.GONE);
            }

            footerViewHolder.disbandButton.setText(context.getString(R.string.group_disband));
            footerViewHolder.disbandButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context,
                    R.drawable.icon_delete_group), null, null, null);
            footerViewHolder.disbandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.disbandGroup(group.getId());
                }
            });


            // Only users ChatRoomManager reports as able to admin this room see the disband
            // button.
            if (ChatRoomManager.getInstance(context).canCurrentUserAdminRoom(group.getId())) {
                footerViewHolder.disbandButton.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.disbandButton.setVisibility(View.GONE);
            }
        } else if (holder instanceof MemberViewHolder) {

            // Position 1 is list index 0, because the header takes position 0.
            Room.Occupant row = participants.get(position-1);

            MemberViewHolder memberViewHolder = (MemberViewHolder) holder;

            // A role label is shown only for owners; others get an empty label so a recycled row
            // does not keep the previous text.
            if (row.getAffiliation() == MUCLightAffiliation.owner) {
                memberViewHolder.memberRoleView.setText(context.getString(R.string.group_member_admin));
            } else {
                memberViewHolder.memberRoleView.setText("");
            }

            DalAccount account = DalSessionManager.getInstance(context).getAccount();
            final String occupantId = row.getId();

            // The signed-in user's own row shows "you" with no phone number, call or message
            // actions.
            if (account != null && account.getUserName().equals(occupantId)) {
                memberViewHolder.phoneNumberView.setVisibility(View.GONE);
                memberViewHolder.callButton.setVisibility(View.INVISIBLE);
                memberViewHolder.messageButton.setVisibility(View.INVISIBLE);
                memberViewHolder.memberNameView.setText(context.getString(R.string.group_member_you));

                // Listeners are cleared because holders are recycled; a holder last bound to
                // another member would otherwise keep that member's callbacks.
                memberViewHolder.callButton.setOnClickListener(null);
                memberViewHolder.messageButton.setOnClickListener(null);
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(null);
            } else {
                memberViewHolder.phoneNumberView.setVisibility(View.VISIBLE);
                memberViewHolder.callButton.setVisibility(View.VISIBLE);
                memberViewHolder.messageButton.setVisibility(View.VISIBLE);

                memberViewHolder.memberNameView.setText(ContactManager.getInstance(context).getNameById(occupantId));

                DalContact contact = ContactManager.getInstance(context).getContact(occupantId);

                if (contact == null) {
                    memberViewHolder.phoneNumberView.setText("");
                } else {
                    // Shows the caller ID number when present, otherwise the contact's email
                    // address.
                    memberViewHolder.phoneNumberView.setText(contact.getCallerIdNumber() != null ?
                            contact.getCallerIdNumber() : contact.getEmailAddress());
                }

                memberViewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.callMember(occupantId);
                    }
                });

                memberViewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.messageMember(occupantId);
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.openMemberProfile(occupantId);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.showMemberOptions(occupantId);
                        // Returning true consumes the long press, so the row's click listener does
                        // not also fire.
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Inflates the layout that matches the type codes from getItemViewType.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_details_row_item, parent, false);
            return new MemberViewHolder(view);
        } else if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_details_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_details_footer, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    /**
     * Looks up the header views once. headerLayout is where the receipt note is appended.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        ViewGroup headerLayout;

        TextView groupNameView;

        TextView changeNameButton;

        TextView descriptionView;

        TextView changeDescButton;

        TextView memberCountView;

        TextView inviteButton;

        HeaderViewHolder(@NonNull View view) {
            super(view);

            headerLayout = view.findViewById(R.id.groupDetailsHeaderLayout);
            groupNameView = view.findViewById(R.id.tvGroupName);
            changeNameButton = view.findViewById(R.id.tvChangeGroupName);
            descriptionView = view.findViewById(R.id.tvGroupDescription);
            changeDescButton = view.findViewById(R.id.tvChangeGroupDesc);
            memberCountView = view.findViewById(R.id.tvGroupMemberCount);
            inviteButton = view.findViewById(R.id.tvInviteMember);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        Button leaveButton;

        Button disbandButton;

        FooterViewHolder(@NonNull View view) {
            super(view);

            leaveButton = view.findViewById(R.id.btnLeaveGroup);
            disbandButton = view.findViewById(R.id.btnDisbandGroup);
        }
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder {
        TextView memberNameView;

        TextView phoneNumberView;

        TextView memberRoleView;

        ImageButton callButton;

        ImageButton messageButton;

        MemberViewHolder(@NonNull View view) {
            super(view);

            memberNameView = view.findViewById(R.id.tvMemberName);
            phoneNumberView = view.findViewById(R.id.tvPhoneNumber);
            memberRoleView = view.findViewById(R.id.tvMemberRole);
            callButton = view.findViewById(R.id.btnCall);
            messageButton = view.findViewById(R.id.btnMessage);
        }
    }

    /**
     * Implemented by the screen that hosts the adapter. Group-level calls get the group id or the
     * current name or subject, and member-level calls get the occupant id.
     */
    public interface GroupDetailsListener {

        void changeGroupName(String currentName);

        void changeDescription(String currentDescription);

        void inviteMembers();

        void leaveGroup(String groupId);

        void disbandGroup(String groupId);

        void openMemberProfile(String occupantId);

        void callMember(String occupantId);

        void messageMember(String occupantId);

        void showMemberOptions(String occupantId);
    }
}
