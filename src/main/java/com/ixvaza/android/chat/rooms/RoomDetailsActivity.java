package com.ixvaza.android.chat.rooms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contact.ui.ContactDialogFragment;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.ui.SelectPeersActivity;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smackx.muclight.MUCLightAffiliation;

/**
 * Activity displays details for specified chat {@link Room}.
 */
public class RoomDetailsActivity extends CallbackActivity
    implements GroupDetailsAdapter.GroupDetailsListener,
               ChangeAffiliationsTaskFragment.ChangeAffiliationsCallbacks,
               ChangeRoomConfigTaskFragment.ChangeRoomConfigCallbacks,
               DisbandRoomTaskFragment.Callbacks {

    /**
     * Tag for logging purposes.
     */
    public static final String TAG = RoomDetailsActivity.class.getSimpleName();

    /**
     * Target chat room unique identifier.
     */
    private String roomId;

    /**
     * View displays a message when local user is no longer a participant of the chat group.
     * It will be <tt>null</tt> when displayable conditions are not met.
     */
    private TextView noticeView;

    /**
     * The {@link RecyclerView.Adapter} that will provide occupants data.
     */
    private GroupDetailsAdapter participantsAdapter;

    /**
     * A receiver that listens to room updates and filters them by {@link #roomId}.
     */
    private BroadcastReceiver roomUpdateReceiver;

    /**
     * Updates or creates the text view that should be displayed when local user is no longer
     * a participant of the chat group.
     */
    private void updateNoticeView() {
        // Get the room
        Room room = ChatRoomManager.getInstance(this).getRoom(roomId);
        // Nothing is shown or removed until the room is known locally; a later room-update
        // broadcast calls this method again.
        if (room == null) {
            return;
        }
        // Local JID
        DalAccount account = DalSessionManager.getInstance(this).getAccount();
        // An empty JID stands in for a missing account, so the participant check runs without a
        // null JID and the notice is shown.
        String localJid = (account != null && account.getUserName() != null) ? account.getUserName() : "";
        // Add or remove text view
        if (noticeView == null) {
            // The notice is created only once; while it exists, later calls only check whether it
            // should be removed.
            if (!room.isMember(localJid)) {
                noticeView = new TextView(this);
                noticeView.setText(R.string.group_no_longer_participant_settings);
                noticeView.setGravity(Gravity.CENTER);
                noticeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                noticeView.setTextColor(ContextCompat.getColor(this, R.color.white));
                noticeView.setBackgroundColor(ContextCompat.getColor(this, R.color.dal_medium_dark_main));
                int padding = getResources().getDimensionPixelSize(R.dimen.chat_info_text_padding);
                noticeView.setPadding(padding, padding, padding, padding);

                ViewGroup rootLayout = (ViewGroup) findViewById(R.id.roomDetailsActivityLayout);
                // Index 1 places the notice right after the first child of the root layout, which
                // is the toolbar in the usual layout.
                rootLayout.addView(noticeView, 1);
            }
        } else if (room.isMember(localJid)) {
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.roomDetailsActivityLayout);
            // Clearing the field lets a later loss of participation create the notice again.
            rootLayout.removeView(noticeView);
            noticeView = null;
        }
    }

    /**
     * Displays the dialog with pop up menu allowing to remove specified member or to change
     * its affiliation to 'owner'.
     *
     * @param occupantJid the JID of a member.
     */
    private void showMemberActionDialog(final String occupantJid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        // Member name
        builder.setTitle(ContactManager.getInstance(this).getNameById(occupantJid));
        // The chosen action is matched by its label text rather than by its index, so adding,
        // removing or reordering entries here does not change what each entry does.
        final String[] items;
        List<String> itemsList = new ArrayList<>();
        itemsList.add(getString(R.string.group_member_remove));
        itemsList.add(getString(R.string.group_member_make_admin));

        items = itemsList.toArray(new String[itemsList.size()]);
        // Show menu when user clicks on member's name/phone number
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MUCLightAffiliation newAffiliation = null;
                if (items[which].equals(getString(R.string.group_member_remove))) {
                    newAffiliation = MUCLightAffiliation.none;
                } else if (items[which].equals(getString(R.string.group_member_make_admin))) {
                    newAffiliation = MUCLightAffiliation.owner;
                }
                // This guards against a label that matches neither action, which leaves the
                // affiliation unchanged.
                if (newAffiliation == null) {
                    return;
                }
                ArrayList<String> occupantList = new ArrayList<>(1);
                occupantList.add(occupantJid);

                FragmentManager fm = getSupportFragmentManager();
                ChangeAffiliationsTaskFragment taskFragment
                        = (ChangeAffiliationsTaskFragment)
                        fm.findFragmentByTag("change-affiliations-task");
                // Only one affiliation change may run at a time. A second tap while a task is
                // still running is ignored without any message.
                if(taskFragment != null && !taskFragment.isFinished()) {
                    return;
                }

                // The fragment tag "change-affiliations-task" is shared with leaving the group and
                // with adding members, so these operations also block one another.
                taskFragment = ChangeAffiliationsTaskFragment.newInstance(
                        roomId, occupantList, newAffiliation);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(taskFragment, "change-affiliations-task");
                transaction.commit();
            }
        });
        builder.show();
    }

    /**
     * Starts {@link RoomInfoChangeActivity} to change chat group description.
     *
     * @param descActual the actual chat group description.
     */
    @Override
    public void changeDescription(String descActual) {
        // Request code 6060 routes the result to the description branch of onActivityResult.
        Intent roomInfoChange = new Intent(this, RoomInfoChangeActivity.class);
        // This tells the child activity who are its parent
        roomInfoChange.putExtra("parent_class_name", getClass().getName());
        roomInfoChange.putExtra("activity_title", getString(R.string.group_description));
        // Current description goes here
        roomInfoChange.putExtra("grpData", descActual);
        // Hints goes here
        roomInfoChange.putExtra("hints", getString(R.string.enter_group_desc));
        // A limit above 25 switches the editor to multi-line input; 200 characters gets the
        // scrolling multi-line field.
        roomInfoChange.putExtra("max_length", 200);
        // Start chat group description change activity
        startActivityForResult(roomInfoChange, 6060);
    }

    @Override
    public void onAffiliationsTaskStarted() {
    }

    @Override
    public void onAffiliationsTaskCancelled() {
    }

    /**
     * Called when the change of occupants affiliations is completed.
     *
     * @param opid the operation id.
     * @param resultCode the result code of the operation.
     * @param roomJid the chat room JID.
     * @param affectedOccupants the list of affected occupants.
     * @param newStatus the new room occupants affiliation.
     */
    @Override
    public void onAffiliationsChanged(String opid,
                                      int resultCode,
                                      String roomJid,
                                      ArrayList<String> affectedOccupants,
                                      MUCLightAffiliation newStatus) {
        // Remove fragment
        FragmentManager fm = getSupportFragmentManager();
        // The finished task fragment is removed first, so a new affiliation change can start even
        // if the result below is a failure.
        ChangeAffiliationsTaskFragment taskFragment
                = (ChangeAffiliationsTaskFragment)
                fm.findFragmentByTag("change-affiliations-task");
        if (taskFragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(taskFragment);
            transaction.commitAllowingStateLoss();
        }

        // Success condition
        boolean ok = resultCode == 1;
        if (newStatus == MUCLightAffiliation.member) {
            // Notify user
            Toast.makeText(this,
                    ok ? R.string.group_new_participants_added
                       : R.string.group_new_participants_added_error,
                    Toast.LENGTH_SHORT).show();
        } else if (newStatus == MUCLightAffiliation.owner) {
            // Local JID
            DalAccount account = DalSessionManager.getInstance(this).getAccount();
            String localJid = account != null ? account.getUserName() : null;

            // We are only interested if affected JID is different than the local one
            if (affectedOccupants.size() == 1 && !TextUtils.equals(affectedOccupants.get(0), localJid)) {
                // Notify user
                Toast.makeText(this,
                        getString(
                                ok ? R.string.group_you_have_transferred_admin
                                   : R.string.group_you_have_transferred_admin_error,
                                ContactManager.getInstance(this)
                                        .getNameById(affectedOccupants.get(0))
                        ),
                        Toast.LENGTH_SHORT)
                    .show();
            }
        } else if (newStatus == MUCLightAffiliation.none && affectedOccupants.size() == 1) {
            // Local JID
            DalAccount account = DalSessionManager.getInstance(this).getAccount();
            String localJid = account != null ? account.getUserName() : null;

            // Removing yourself means leaving the group, so it gets different text from removing
            // another member.
            if (TextUtils.equals(affectedOccupants.get(0), localJid)) {
                // Notify user
                Toast.makeText(this,
                        ok ? R.string.group_you_have_left : R.string.group_you_have_left_error,
                        Toast.LENGTH_SHORT)
                    .show();
            } else {
                Toast.makeText(this,
                        getString(
                                ok ? R.string.group_you_have_removed
                                   : R.string.group_you_have_removed_error,
                                ContactManager.getInstance(this)
                                    .getNameById(affectedOccupants.get(0))
                        ),
                        Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    /**
     * Shows dialog allowing to disband the group to let user confirm the action.
     *
     * @param roomJid JID of the room that will be disbanded.
     */
    @Override
    public void disbandGroup(String roomJid) {
        ConfirmationDialogFragment
                .newStringResIdInstance(ConfirmationDialogFragment.ConfirmationType.DISBAND_CHAT_GROUP,
                        roomJid, R.string.group_disband_conf)
                .show(getSupportFragmentManager(), "confirmation_dialog_fragment");
    }

    /**
     * Shows dialog allowing to leave the group to let user confirm the action.
     *
     * @param roomJid the JID of chat room user wants to leave.
     *
     */
    @Override
    public void leaveGroup(String roomJid) {
        ConfirmationDialogFragment
                .newStringResIdInstance(ConfirmationDialogFragment.ConfirmationType.LEAVE_CHAT_GROUP,
                        roomJid, R.string.group_leave_conf)
                .show(getSupportFragmentManager(), "confirmation_dialog_fragment");
    }

    /**
     * Handles confirmation of leaving or disbanding the chat group.
     */
    @Override
    public void onConfirmClick(androidx.fragment.app.DialogFragment fragment,
                                    ConfirmationDialogFragment.ConfirmationType confType,
                                    Object data,
                                    Object object2) {
        // The message is built but not output anywhere.
        if (DalApplication.DEBUG) {
            String msg = "onConfirmClick() - confType: " + confType
                + " msg: " + object2 + " data: " + data;
        }
        if (confType == ConfirmationDialogFragment.ConfirmationType.LEAVE_CHAT_GROUP) {
            // Handle leaving the group
            FragmentManager fm = getSupportFragmentManager();
            ChangeAffiliationsTaskFragment taskFragment
                    = (ChangeAffiliationsTaskFragment)
                    fm.findFragmentByTag("change-affiliations-task");
            // Don't leave if we have a task already
            if(taskFragment != null && !taskFragment.isFinished()) {
                return;
            }
            // Get local user JID
            DalAccount account = DalSessionManager.getInstance(this).getAccount();
            // The user cannot leave without a known local JID, because leaving is done by setting
            // the user's own affiliation to none.
            if (account == null || TextUtils.isEmpty(account.getUserName())) {
                return;
            }
            // To leave we must remove ourselves as none MUC light affiliation
            ArrayList<String> occupantList = new ArrayList<>(1);
            occupantList.add(account.getUserName());

            // The room JID comes from the confirmation dialog's data, not from roomId.
            taskFragment = ChangeAffiliationsTaskFragment.newInstance(
                    (String) data, occupantList, MUCLightAffiliation.none);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(taskFragment, "change-affiliations-task");
            transaction.commit();
        } else if (confType == ConfirmationDialogFragment.ConfirmationType.DISBAND_CHAT_GROUP) {
            FragmentManager fm = getSupportFragmentManager();
            DisbandRoomTaskFragment taskFragment
                    = (DisbandRoomTaskFragment)
                    fm.findFragmentByTag("disband-room-task");
            // Don't disband if we have a task already
            if(taskFragment != null && !taskFragment.isTaskDone()) {
                return;
            }
            taskFragment = DisbandRoomTaskFragment.newInstance((String) data);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(taskFragment, "disband-room-task");
            transaction.commit();
        } else {
            // Other confirmation types are left to the base activity.
            super.onConfirmClick(fragment, confType, data, object2);
        }
    }

    /**
     * Called when the disband operation is completed.
     *
     * @param roomJid disbanded chat group JID.
     * @param resultCode disband operation result code.
     */
    @Override
    public void onDisbandResult(String roomJid, int resultCode) {
        // Remove task fragment
        FragmentManager fm = getSupportFragmentManager();
        DisbandRoomTaskFragment taskFragment
                = (DisbandRoomTaskFragment)
                fm.findFragmentByTag("disband-room-task");
        // Remove fragment
        if (taskFragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(taskFragment);
            transaction.commitAllowingStateLoss();
        }
        // Notify user of the result
        if (resultCode == 1) {
            Toast.makeText(this, R.string.group_disbanded, Toast.LENGTH_SHORT).show();
        } else {
            // Failures use the long toast duration, so the error text stays on screen longer than
            // the success text.
            Toast.makeText(this, R.string.group_disbanded_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDisbandCancelled() {
    }

    @Override
    public void onDisbandStarted() {
    }

    /**
     * Starts {@link RoomInfoChangeActivity} to change chat group room name.
     *
     * @param roomNameActual the actual room name.
     */
    @Override
    public void changeGroupName(String roomNameActual) {
        // Request code 5050 routes the result to the name branch of onActivityResult.
        Intent roomInfoChange = new Intent(this, RoomInfoChangeActivity.class);
        // This tells the child activity who are its parent
        roomInfoChange.putExtra("parent_class_name", getClass().getName());
        roomInfoChange.putExtra("activity_title", getString(R.string.group_name));
        // Current room name goes here
        roomInfoChange.putExtra("grpData", roomNameActual);
        // Hints goes here
        roomInfoChange.putExtra("hints", getString(R.string.enter_group_name));
        // Names are limited to 25 characters. That is exactly the threshold at or below which
        // RoomInfoChangeActivity keeps a single-line field.
        roomInfoChange.putExtra("max_length", 25);
        // Start chat group name change activity
        startActivityForResult(roomInfoChange, 5050);
    }

    /**
     * Called when room configuration change procedure is completed.
     *
     * @param roomJid the MUC room JID that was modified.
     * @param resultCode the result code.
     */
    @Override
    public void onRoomConfigChanged(String roomJid, int resultCode) {
        // Remove fragment
        FragmentManager fm = getSupportFragmentManager();
        ChangeRoomConfigTaskFragment taskFragment
                = (ChangeRoomConfigTaskFragment)
                fm.findFragmentByTag("change-room-config-task");
        if (taskFragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(taskFragment);
            transaction.commitAllowingStateLoss();
        }

        if (resultCode == 1) {
            Toast.makeText(this, R.string.group_info_changed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    R.string.group_info_change_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRoomConfigTaskCancelled() {
    }

    @Override
    public void onRoomConfigTaskStarted() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openMemberProfile(String participantJid) {
        // Only owners get the remove or make-admin menu; for other users, tapping a member does
        // nothing.
        if (ChatRoomManager.getInstance(this).canCurrentUserAdminRoom(roomId)) {
            showMemberActionDialog(participantJid);
        }
    }

    @Override
    public void callMember(String jid) {
        DalContact contact = ContactManager.getInstance(this).getContact(jid);
        if (contact != null) {
            // The value 4 is passed to the contact dialog unchanged.
            ContactDialogFragment contactFragment = ContactDialogFragment.newInstance(contact, 4);
            contactFragment.show(getSupportFragmentManager(), "dal_contact_dialog_fragment");
        }
    }

    @Override
    public void messageMember(String jid) {
        Intent chatIntent = new Intent(this, DalChatActivity.class);
        chatIntent.putExtra("remote_entity", jid);
        startActivity(chatIntent);
    }

    @Override
    public void showMemberOptions(String participantJid) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the application ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.group_details_title);

        Bundle args = getIntent().getExtras();

        // A missing or empty room id ends set-up early. In that case no adapter, no receiver and
        // no refresh are created, and the notice is never shown.
        this.roomId = args == null ? null : args.getString("room_id");
        if (this.roomId == null || TextUtils.isEmpty(this.roomId)) {
            // Nothing to show without a room
            return;
        }

        // Setup the participants adapter
        participantsAdapter = new GroupDetailsAdapter(this, this.roomId, this);
        // Linear layout manager for the participants
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Recycler view for the participants
        RecyclerView participantList = findViewById(R.id.participantList);
        participantList.setLayoutManager(linearLayoutManager);
        // Setup added item animator
        participantList.setItemAnimator(new DefaultItemAnimator());
        // Add divider decoration
        DividerItemDecoration dividerItemDecoration
            = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        participantList.addItemDecoration(dividerItemDecoration);
        // Setup adapter
        participantList.setAdapter(participantsAdapter);
        // Update the state of participation notice view
        updateNoticeView();

        this.roomUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String roomId = intent.getStringExtra("room_id");
                if (DalApplication.DEBUG) {
                    String msg = Thread.currentThread() + " intent action: " + intent.getAction() +
                        ", roomId: " + roomId;
                }
                // Broadcasts for other rooms are ignored. A broadcast without a room id matches
                // only while roomId is null, and that case never reaches this point.
                if (TextUtils.equals(RoomDetailsActivity.this.roomId, roomId)) {
                    RoomDetailsActivity.this.participantsAdapter.refreshParticipants();
                    // Update the state of participation notice view
                    updateNoticeView();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvaza.android.ACTION_ROOM_INFO_CHANGE");
        registerReceiver(roomUpdateReceiver, filter);

        // The refresh runs off the main thread. Its results come back through the room-update
        // broadcast, not through a return value.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Request the room refresh
                ChatRoomManager.getInstance(RoomDetailsActivity.this).syncRoom(
                        RoomDetailsActivity.this.roomId, false);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The receiver is null when set-up returned early for lack of a room id, so nothing was
        // registered in that case.
        if (this.roomUpdateReceiver != null) {
            unregisterReceiver(this.roomUpdateReceiver);
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child activity or one with no result is ignored. This also keeps the data
        // extras below from being read from a null intent.
        if(resultCode != RESULT_OK)
            return;

        FragmentManager fm = getSupportFragmentManager();
        ChangeAffiliationsTaskFragment affiliationsTaskFragment;

        if (requestCode == 4040) {
            HashSet<DalContact> selectedPeers
                = (HashSet<DalContact>) data.getSerializableExtra("selected_peer_contacts");

            if (DalApplication.DEBUG) {
                String msg = "Selected peer contacts:\n" + selectedPeers;
            }

            ArrayList<String> membersList = new ArrayList<>(selectedPeers.size());
            // Join selected peer contact list with other memberList
            for (DalContact contact : selectedPeers) {
                membersList.add(contact.getId());
            }

            // Try to obtain fragment that may be still running
            affiliationsTaskFragment
                = (ChangeAffiliationsTaskFragment) fm.findFragmentByTag(
                        "change-affiliations-task");
            // If an affiliation task is still running, the selected peers are dropped without any
            // message.
            if (affiliationsTaskFragment == null || affiliationsTaskFragment.isFinished()) {
                // Handle adding new room members
                affiliationsTaskFragment
                        = ChangeAffiliationsTaskFragment.newInstance(
                        this.roomId, membersList, MUCLightAffiliation.member);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(affiliationsTaskFragment, "change-affiliations-task");
                transaction.commit();
            }
        } else if (requestCode == 5050) {
            // Handle group name change here
            String roomInfo = data.getStringExtra("room_info");
            // An empty name is not left empty; a generated default name is submitted instead.
            if (TextUtils.isEmpty(roomInfo)) {
                // Default room name will be generated automatically
                roomInfo = Room.generateDefaultName(this, this.roomId);
            }
            // Check if room name is not the same as before
            Room room = ChatRoomManager.getInstance(this).getRoom(this.roomId);
            // The room is assumed to still be known locally. An unchanged name sends no request.
            if (TextUtils.equals(room.getName(), roomInfo)) {
                return;
            }
            // Try to obtain fragment that may be still running
            ChangeRoomConfigTaskFragment roomConfigTaskFragment
                    = (ChangeRoomConfigTaskFragment)
                    fm.findFragmentByTag("change-room-config-task");
            if (roomConfigTaskFragment == null || roomConfigTaskFragment.isFinished()) {
                roomConfigTaskFragment
                    = ChangeRoomConfigTaskFragment.newInstance(this.roomId, roomInfo, null, null);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(roomConfigTaskFragment, "change-room-config-task");
                transaction.commit();
            }
        } else if (requestCode == 6060) {
            // Handle group description change here
            String roomInfo = data.getStringExtra("room_info");
            // Unlike the name, an empty description is ignored, so a description cannot be cleared
            // from this screen.
            if (TextUtils.isEmpty(roomInfo)) {
                return;
            }
            // Check if room description is not the same as before
            Room room = ChatRoomManager.getInstance(this).getRoom(this.roomId);
            if (TextUtils.equals(room.getSubject(), roomInfo)) {
                return;
            }
            // Try to obtain fragment that may be still running
            ChangeRoomConfigTaskFragment roomConfigTaskFragment
                    = (ChangeRoomConfigTaskFragment)
                    fm.findFragmentByTag("change-room-config-task");
            if (roomConfigTaskFragment == null || roomConfigTaskFragment.isFinished()) {
                roomConfigTaskFragment
                        = ChangeRoomConfigTaskFragment.newInstance(this.roomId, null, roomInfo, null);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(roomConfigTaskFragment, "change-room-config-task");
                transaction.commit();
            }
        }
    }

    /**
     * Callback method invoked when we try to add new participants to this room.
     */
    @Override
    public void inviteMembers() {
        ArrayList<String> disabledJidList = new ArrayList<>();
        if (participantsAdapter != null) {
            // Current occupants
            List<Room.Occupant> occupants = participantsAdapter.getParticipants();
            // Exclude current list of occupants
            for (Room.Occupant occupant : occupants) {
                // Occupants whose affiliation is none are not current members, so they stay
                // selectable in the picker.
                if (occupant.getAffiliation() != MUCLightAffiliation.none) {
                    disabledJidList.add(occupant.getId());
                }
            }
        }

        Intent selectPeerCont = new Intent(this, SelectPeersActivity.class);
        selectPeerCont.putExtra("parent_class_name", getClass().getName());
        selectPeerCont.putExtra("disable_list", disabledJidList);
        startActivityForResult(selectPeerCont, 4040);
    }
}
