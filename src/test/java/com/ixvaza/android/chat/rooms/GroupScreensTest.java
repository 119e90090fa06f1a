/*
 * End-to-end tests of the group (MUC Light) screens: the app, logged in as Ann, drives real
 * activities under Robolectric, while Bob and Carol are plain Smack connections whose received
 * messages pile up in two inboxes. Each test starts from a screen action and then waits until the
 * server's notices reach the peers' inboxes, the app's room store and the screen. Helpers hand
 * results between screens by hand: the next started intent is opened as its own activity, and its
 * result is fed back to the caller with receiveResult. The details list is treated as a header at
 * position 0, one row per member, and a footer at the last position.
 */
package com.ixvaza.android.chat.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.MucLightUtils;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.ui.SelectContactActivity;
import com.ixvaza.android.contacts.ui.SelectPeersActivity;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.xmpp.ChatTestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.muclight.element.MUCLightElements;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.webapi.WebApiServer;
import standin.xmpp.ChatServers;

/**
 * The group screens as the app joins them, against the real server: the app's user Ann and
 * her contacts Bob and Carol, plain XMPP clients. Each test runs from a screen action to what the
 * other members receive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupScreensTest {

    private Application context;
    private WebApiServer server;
    private XMPPTCPConnection bob;
    private XMPPTCPConnection carol;
    private String annUser;
    private String bobUser;
    private String carolUser;
    /**
     * Smack's async listeners add to these from their own threads while the test thread iterates
     * them inside wait conditions; copy-on-write lists can be iterated during such adds without a
     * ConcurrentModificationException.
     */
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();
    private final List<Message> carolInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the app's chat state first, so rooms and messages left by an earlier test don't
        // show up in this one.
        ChatTestSupport.resetChat(context);
        server = ChatTestSupport.startServers();
        annUser = ChatTestSupport.newCustomer("ann@example.com", "Ann");
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        carolUser = ChatTestSupport.newCustomer("carol@example.com", "Carol");
        DalAccount ann = ChatTestSupport.logIn(context, "ann@example.com");
        bob = ChatTestSupport.peer(bobUser);
        // The StanzaTypeFilter passes only Message stanzas, so the cast in the listener can't
        // fail.
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
        carol = ChatTestSupport.peer(carolUser);
        carol.addAsyncStanzaListener(stanza -> carolInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
        // The app connects only after both peers' listeners are in place, so every message the app
        // causes from here on lands in an inbox.
        ChatTestSupport.connectApp(context, ann);
        // Bob and Carol are in Ann's contacts, found through the search service.
        ContactManager.getInstance(context).addContactIfMissing(bobUser);
        ContactManager.getInstance(context).addContactIfMissing(carolUser);
        AppFlow.bindDalService();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the app's chat first, then the peers, then the server.
        ChatTestSupport.endChat(context);
        // Each null check covers a setUp that failed before the field was set; JUnit 4 still runs
        // @After after a failing @Before.
        if (bob != null) bob.disconnect();
        if (carol != null) carol.disconnect();
        if (server != null) server.stop();
    }

    /**
     * Builds a full user JID from a bare user id, e.g. user "u1" on domain "d" gives "u1@d".
     */
    private String jid(String user) {
        return user + "@" + ChatServers.domain();
    }

    private EntityBareJid roomJid(String roomId) throws Exception {
        return JidCreate.entityBareFrom(roomId + "@muclight." + ChatServers.domain());
    }

    /** The rooms the app holds, in its map and in its database, told when a wait gives up. */
    private String roomsHeld() throws Exception {
        // Reads the manager's private room map by reflection, since this text is only for
        // diagnosing a failed wait.
        ChatRoomManager manager = ChatRoomManager.getInstance(context);
        Field field = ChatRoomManager.class.getDeclaredField("rooms");
        field.setAccessible(true);
        StringBuilder text = new StringBuilder("; map:");
        // Reads the map while holding the manager's monitor, the lock the manager itself is
        // synchronized on.
        synchronized (manager) {
            Map<?, ?> rooms = (Map<?, ?>) field.get(manager);
            // A null map means the manager has not loaded its rooms yet; the result then reads
            // like "; map: not loaded; database: r1".
            text.append(rooms == null ? " not loaded" : " " + rooms.keySet());
        }
        text.append("; database:");
        // Lists every room id in the database so the message can show whether the map and the
        // database disagree.
        Cursor c = ChatDatabaseHelper.getInstance(context).getCursorForChatRooms();
        try {
            while (c.moveToNext()) text.append(' ').append(c.getString(c.getColumnIndexOrThrow("room_id")));
        } finally {
            // Closes the cursor in finally so a failing getColumnIndexOrThrow doesn't leave it
            // open.
            c.close();
        }
        return text.toString();
    }

    /** Ann's group with Bob and Carol, made as the create screens do (MucLightUtils.createRoom). */
    private String annsGroup() throws Exception {
        // A random id keeps each test's room apart from rooms on the server left by other runs.
        String roomId = UUID.randomUUID().toString();
        // Goes through the same utility as the create screens instead of tapping through them; the
        // test requires a return value of 1 before going on.
        assertEquals(1, MucLightUtils.createRoom(context, roomId, "Trip", "Plans", Arrays.asList(bobUser, carolUser)));
        return roomId;
    }

    /** The first change notification of the room the inbox holds for the user. */
    private static MUCLightElements.AffiliationsChangeExtension affiliationsNotice(List<Message> inbox, String roomId, String user, MUCLightAffiliation affiliation) throws Exception {
        // A one-element array lets the lambda hand out the match, since locals captured by a
        // lambda must be effectively final.
        final MUCLightElements.AffiliationsChangeExtension[] found = new MUCLightElements.AffiliationsChangeExtension[1];
        ChatTestSupport.waitFor(() -> {
            for (Message m : inbox) {
                MUCLightElements.AffiliationsChangeExtension x = MUCLightElements.AffiliationsChangeExtension.from(m);
                // A notice counts only if its sender JID starts with "roomId@" and it gives that
                // user exactly the wanted affiliation; e.g. a member notice for Bob doesn't
                // satisfy a search for Bob at none.
                if (m.getFrom().toString().startsWith(roomId + "@") && x != null
                        && x.getAffiliations().containsKey(JidCreate.entityBareFrom(user + "@" + ChatServers.domain()))
                        && x.getAffiliations().get(JidCreate.entityBareFrom(user + "@" + ChatServers.domain())) == affiliation) {
                    // The first matching message in arrival order wins; later notices for the same
                    // user are ignored.
                    found[0] = x;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private RoomDetailsActivity openDetails(String roomId) throws Exception {
        // The details screen finds its room through the "room_id" extra.
        Intent intent = new Intent(context, RoomDetailsActivity.class).putExtra("room_id", roomId);
        RoomDetailsActivity activity = ChatTestSupport.open(RoomDetailsActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.participantList);
        // Returns only once the header at position 0 has a view holder, because callers click
        // views inside it right away.
        ChatTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return activity;
    }

    /** The member row of the details list that shows the name. */
    private static View memberRow(RoomDetailsActivity activity, String name) throws Exception {
        RecyclerView list = activity.findViewById(R.id.participantList);
        // Skips position 0, the header, and the last position, the footer; e.g. with three members
        // the count is 5 and rows 1 to 3 are checked.
        for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++) {
            // Rows that aren't laid out have no holder and are skipped, so a member scrolled off
            // screen ends in the AssertionError below.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && name.equals(((TextView) holder.itemView.findViewById(R.id.tvMemberName)).getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no member row shows " + name);
    }

    /** Picks the entry of the member action dialog that shows the text. */
    private static void pickMemberAction(String action) {
        // Takes the most recent dialog, which is the member action list the row click has just
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches an entry by its toString, so the caller passes the same localized string
            // resource the dialog shows.
            if (action.equals(items.getAdapter().getItem(i).toString())) {
                // Clicks with no view, using the index as both position and id, which is enough to
                // reach the dialog's item click handler.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    /** Taps a footer button of the details list and confirms the dialog it opens. */
    private static void footerActionConfirmed(RoomDetailsActivity activity, int buttonId) throws Exception {
        RecyclerView list = activity.findViewById(R.id.participantList);
        // The footer holds the leave and disband buttons and is always the last adapter position.
        int footer = list.getAdapter().getItemCount() - 1;
        // Scrolls first because the footer may be off screen and then has no view holder to click.
        list.scrollToPosition(footer);
        ChatTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(footer) != null);
        list.findViewHolderForAdapterPosition(footer).itemView.findViewById(buttonId).performClick();
        // The confirmation is a DialogFragment found by its tag; its dialog shows only after the
        // fragment transaction runs, hence the wait.
        DialogFragment confirm = AppFlow.dialogFragment(activity, "confirmation_dialog_fragment");
        ChatTestSupport.waitFor(() -> confirm.getDialog() != null && confirm.getDialog().isShowing());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Edits the text in RoomInfoChangeActivity, which the screen opened, and hands the result back. */
    private static void editRoomInfo(Activity parent, String text) throws Exception {
        // The intent the parent started must be the edit screen; anything else fails here instead
        // of later.
        Intent request = AppFlow.nextStarted();
        assertEquals(RoomInfoChangeActivity.class.getName(), request.getComponent().getClassName());
        RoomInfoChangeActivity edit = ChatTestSupport.open(RoomInfoChangeActivity.class, request);
        ((EditText) edit.findViewById(R.id.changeGroupInfoField)).setText(text);
        edit.findViewById(R.id.changeGroupInfoButton).performClick();
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result code and data to the parent as if it had returned, which
        // sets off the parent's onActivityResult.
        shadowOf(parent).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void groupIsCreatedFromTheContactScreens() throws Exception {
        SelectContactActivity contacts = ChatTestSupport.open(SelectContactActivity.class, null);
        // The "new group" button shows on a long press of the toolbar.
        contacts.findViewById(R.id.toolbar).performLongClick();
        Button newGroup = contacts.findViewById(R.id.newGroupButton);
        assertEquals(View.VISIBLE, newGroup.getVisibility());
        newGroup.performClick();

        Intent pickRequest = AppFlow.nextStarted();
        assertEquals(SelectPeersActivity.class.getName(), pickRequest.getComponent().getClassName());
        SelectPeersActivity peers = ChatTestSupport.open(SelectPeersActivity.class, pickRequest);
        ListView peerList = peers.findViewById(R.id.peersListView);
        AppFlow.clickRow(peerList, "Bob");
        AppFlow.clickRow(peerList, "Carol");
        peers.findViewById(R.id.doneButton).performClick();
        // The picked peers go back to the contact screen, which then opens the name editor that
        // editRoomInfo fills in.
        shadowOf(contacts).receiveResult(pickRequest, shadowOf(peers).getResultCode(), shadowOf(peers).getResultIntent());

        editRoomInfo(contacts, "Climbing");

        // The new group opens in the chat screen.
        Intent chat = AppFlow.nextStarted();
        // Skips any other screens started on the way until the chat screen's intent comes up.
        while (!DalChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
            chat = AppFlow.nextStarted();
        }
        // The chat intent carries the new room's id in "remote_entity", which is the id the server
        // and the app use.
        String roomId = chat.getStringExtra("remote_entity");
        Room room = ChatRoomManager.getInstance(context).getRoom(roomId);
        assertEquals("Climbing", room.getName());
        // The creating user must be the owner of the room the app saved.
        assertTrue(room.isOwner(annUser));
        assertNotNull(affiliationsNotice(bobInbox, roomId, bobUser, MUCLightAffiliation.member));
        assertNotNull(affiliationsNotice(carolInbox, roomId, carolUser, MUCLightAffiliation.member));
        // Reads the configuration from the server through Bob's connection, so it proves the name
        // reached the server, not just Ann's app.
        assertEquals("Climbing", MultiUserChatLightManager.getInstanceFor(bob).getMultiUserChatLight(roomJid(roomId)).getConfiguration().getRoomName());

        // All three write in it and get each other's messages; Ann types in the group's chat screen.
        DalChatActivity groupChat = ChatTestSupport.open(DalChatActivity.class, chat);
        // The message bar is visible only when Ann can write in the group.
        assertEquals(View.VISIBLE, groupChat.findViewById(R.id.msgBarLayout).getVisibility());
        ((TextView) groupChat.findViewById(R.id.msgEditText)).setText("Rope or not?");
        groupChat.findViewById(R.id.sendMsgImageButton).performClick();
        // Carol writes straight to the room JID as a groupchat message, the way any MUC Light
        // member posts.
        Message rope = new Message(roomJid(roomId), Message.Type.groupchat);
        rope.setBody("Rope");
        carol.sendStanza(rope);
        // Ann's message must reach both peers, which shows the room fans it out to every member.
        for (List<Message> inbox : Arrays.asList(bobInbox, carolInbox)) {
            ChatTestSupport.waitFor(() -> inbox.stream().anyMatch(m -> "Rope or not?".equals(m.getBody())));
        }
        ChatTestSupport.waitFor(() -> bobInbox.stream().anyMatch(m -> "Rope".equals(m.getBody())));
        // A non-null _id for a message with body "Rope" in the room shows the app stored Carol's
        // message.
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, roomId, "Rope", "_id") != null);

        // A tap on the group chat's toolbar opens the group's details.
        groupChat.findViewById(R.id.toolbar).performClick();
        Intent details = AppFlow.nextStarted();
        assertEquals(RoomDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(roomId, details.getStringExtra("room_id"));
    }

    @Test
    public void groupRenamedOnTheDetailsScreenReachesTheMembers() throws Exception {
        String roomId = annsGroup();
        RoomDetailsActivity details = openDetails(roomId);
        RecyclerView list = details.findViewById(R.id.participantList);

        // The rename control sits in the header at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvChangeGroupName).performClick();
        editRoomInfo(details, "Ski trip");

        // Each member gets a configuration notice carrying the new name.
        for (List<Message> inbox : Arrays.asList(bobInbox, carolInbox)) {
            ChatTestSupport.waitFor(() -> inbox.stream().anyMatch(m -> {
                MUCLightElements.ConfigurationsChangeExtension x = MUCLightElements.ConfigurationsChangeExtension.from(m);
                return x != null && "Ski trip".equals(x.getRoomName());
            }));
        }
        ChatTestSupport.waitFor(() -> "Ski trip".equals(ChatRoomManager.getInstance(context).getRoom(roomId).getName()));
        // The app stores the rename as a notice message with the old and new names in it.
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, roomId, "Group name changed from \"Trip\" to \"Ski trip\"", "_id") != null);
        // The header row is looked up again on each check, since a refreshed list may bind a new
        // holder at position 0.
        ChatTestSupport.waitFor(() -> {
            RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
            return header != null && "Ski trip".equals(((TextView) header.itemView.findViewById(R.id.tvGroupName)).getText().toString());
        });
    }

    @Test
    public void groupRenamedWhileTheUserIsAwayIsShownOnReturn() throws Exception {
        String roomId = annsGroup();
        // Built with a controller instead of ChatTestSupport.open so the test can step the
        // screen's lifecycle itself.
        ActivityController<RoomDetailsActivity> controller = Robolectric.buildActivity(RoomDetailsActivity.class,
                new Intent(context, RoomDetailsActivity.class).putExtra("room_id", roomId)).setup();
        try {
            RecyclerView list = controller.get().findViewById(R.id.participantList);
            ChatTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
            // The rename request is held until the user has left the screen.
            List<Runnable> held = new ArrayList<>();
            // Every AsyncTask started from here on is queued in held instead of run, so the
            // rename's request can't finish while the screen is in front.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            try {
                list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvChangeGroupName).performClick();
                editRoomInfo(controller.get(), "Ski trip");
                // Pauses, saves state and stops the screen before any held task runs, as when the
                // user leaves it.
                controller.pause().saveInstanceState(new Bundle()).stop();
            } finally {
                // Restores the default executor in finally so later tasks in this and other tests
                // run normally.
                ShadowPausedAsyncTask.overrideExecutor(null);
            }
            // Runs the held rename requests now, while the screen is stopped.
            for (Runnable task : held) task.run();
            // Idling the main looper delivers whatever the tasks posted back to the UI thread
            // while the screen is still stopped.
            shadowOf(Looper.getMainLooper()).idle();

            // On return the header must show the new name, which proves the screen refreshes from
            // the stored room when it comes back.
            controller.start().resume();
            ChatTestSupport.waitFor(() -> {
                RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
                return header != null && "Ski trip".equals(((TextView) header.itemView.findViewById(R.id.tvGroupName)).getText().toString());
            });
        } finally {
            // Ends the lifecycle in finally so the activity is destroyed even when the wait fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void descriptionChangedOnTheDetailsScreenReachesTheMembers() throws Exception {
        String roomId = annsGroup();
        RoomDetailsActivity details = openDetails(roomId);
        RecyclerView list = details.findViewById(R.id.participantList);

        // The description control sits in the header next to the rename control.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvChangeGroupDesc).performClick();
        editRoomInfo(details, "Bring boots");

        // The toast comes when the app has the change confirmed; the local subject is checked only
        // after it.
        ChatTestSupport.waitFor(() -> context.getString(R.string.group_info_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Bring boots", ChatRoomManager.getInstance(context).getRoom(roomId).getSubject());
        for (List<Message> inbox : Arrays.asList(bobInbox, carolInbox)) {
            // MUC Light carries the description as the room subject in the configuration notice.
            ChatTestSupport.waitFor(() -> inbox.stream().anyMatch(m -> {
                MUCLightElements.ConfigurationsChangeExtension x = MUCLightElements.ConfigurationsChangeExtension.from(m);
                return x != null && "Bring boots".equals(x.getSubject());
            }));
        }
        ChatTestSupport.waitFor(() -> {
            RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
            return header != null && "Bring boots".equals(((TextView) header.itemView.findViewById(R.id.tvGroupDescription)).getText().toString());
        });
    }

    @Test
    public void memberRemovedOnTheDetailsScreenIsOutForEveryone() throws Exception {
        String roomId = annsGroup();
        RoomDetailsActivity details = openDetails(roomId);

        // A tap on a member row opens the member action dialog that pickMemberAction reads.
        memberRow(details, "Bob").performClick();
        pickMemberAction(context.getString(R.string.group_member_remove));

        // Bob is told he is out, and the server no longer lets him in.
        assertNotNull(affiliationsNotice(bobInbox, roomId, bobUser, MUCLightAffiliation.none));
        // Reads the affiliations from the server through Carol's connection, so it checks the
        // server's list and not the app's.
        assertFalse(MultiUserChatLightManager.getInstanceFor(carol).getMultiUserChatLight(roomJid(roomId)).getAffiliations()
                .containsKey(JidCreate.entityBareFrom(jid(bobUser))));
        // Carol sees it, and so does Ann's app: the room, the list on screen and the notice.
        assertNotNull(affiliationsNotice(carolInbox, roomId, bobUser, MUCLightAffiliation.none));
        ChatTestSupport.waitFor(() -> !ChatRoomManager.getInstance(context).getRoom(roomId).isMember(bobUser));
        ChatTestSupport.waitFor(() -> ChatTestSupport.storedColumn(context, roomId, "Bob is no longer a participant in this group.", "_id") != null);
        RecyclerView list = details.findViewById(R.id.participantList);
        // Two members left, Ann and Carol, plus the header and footer rows, give 4 items.
        ChatTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 + 2);
        ChatTestSupport.waitFor(() -> context.getString(R.string.group_you_have_removed, "Bob").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void memberMadeAdminOnTheDetailsScreenCanRunTheGroup() throws Exception {
        String roomId = annsGroup();
        RoomDetailsActivity details = openDetails(roomId);

        memberRow(details, "Carol").performClick();
        pickMemberAction(context.getString(R.string.group_member_make_admin));

        // Making Carol admin sets her affiliation to owner in her notice.
        assertNotNull(affiliationsNotice(carolInbox, roomId, carolUser, MUCLightAffiliation.owner));
        // The toast comes once the app has saved the room the server returns; the room's occupants
        // change one by one before that.
        ChatTestSupport.waitFor(() -> context.getString(R.string.group_you_have_transferred_admin, "Carol").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ChatRoomManager.getInstance(context).getRoom(roomId).isOwner(carolUser));
        // After the handover Ann herself can no longer run the group.
        assertFalse(ChatRoomManager.getInstance(context).canCurrentUserAdminRoom(roomId));

        // Carol, the admin now, removes Bob; Ann's app follows.
        MultiUserChatLight carolsRoom = MultiUserChatLightManager.getInstanceFor(carol).getMultiUserChatLight(roomJid(roomId));
        HashMap<Jid, MUCLightAffiliation> change = new HashMap<>();
        change.put(JidCreate.entityBareFrom(jid(bobUser)), MUCLightAffiliation.none);
        // Setting Bob's affiliation to none removes him; the app must learn of it only from the
        // server's notice.
        carolsRoom.changeAffiliations(change);
        ChatTestSupport.waitFor(() -> !ChatRoomManager.getInstance(context).getRoom(roomId).isMember(bobUser));
    }

    @Test
    public void memberWhoLeavesOnTheDetailsScreenIsOutOfTheGroup() throws Exception {
        // Bob makes the group with Ann; the app learns of it from the notification.
        String roomId = UUID.randomUUID().toString();
        // Bob creates the room with Ann as its only other occupant, so the app first hears of the
        // room from the server.
        MultiUserChatLight bobsRoom = MultiUserChatLightManager.getInstanceFor(bob).getMultiUserChatLight(roomJid(roomId));
        bobsRoom.create("Book club", Arrays.<Jid>asList(JidCreate.entityBareFrom(jid(annUser))));
        // roomsHeld gives the failure message, showing what the app's map and database hold if the
        // room never arrives.
        ChatTestSupport.waitFor(() -> ChatRoomManager.getInstance(context).getRoom(roomId) != null, this::roomsHeld);
        RoomDetailsActivity details = openDetails(roomId);

        // Leaving is in the footer and asks for confirmation before it runs.
        footerActionConfirmed(details, R.id.btnLeaveGroup);

        // Bob, who stays in the room, is told that Ann's affiliation is now none.
        assertNotNull(affiliationsNotice(bobInbox, roomId, annUser, MUCLightAffiliation.none));
        // Checks on the server that Ann is gone from the room's affiliations.
        assertFalse(bobsRoom.getAffiliations().containsKey(JidCreate.entityBareFrom(jid(annUser))));
        ChatTestSupport.waitFor(() -> !ChatRoomManager.getInstance(context).getRoom(roomId).isMember(annUser));
        ChatTestSupport.waitFor(() -> context.getString(R.string.group_you_have_left).equals(ShadowToast.getTextOfLatestToast()));
        // The screen tells Ann she is no longer in the group once the room update reaches it.
        ChatTestSupport.waitFor(() -> {
            // Gathers all text under the screen's layout, since the notice may sit in any child
            // view.
            StringBuilder shown = new StringBuilder();
            AppFlow.collectText(details.findViewById(R.id.roomDetailsActivityLayout), shown);
            return shown.toString().contains(context.getString(R.string.group_no_longer_participant_settings));
        });
    }

    @Test
    public void ownerDisbandsTheGroupOnTheDetailsScreen() throws Exception {
        String roomId = annsGroup();
        RoomDetailsActivity details = openDetails(roomId);

        // Disbanding is a footer action too, and also asks for confirmation first.
        footerActionConfirmed(details, R.id.btnDisbandGroup);

        for (List<Message> inbox : Arrays.asList(bobInbox, carolInbox)) {
            // A room destroy notice carries an x element in the MUC Light destroy namespace, sent
            // from the room's JID.
            ChatTestSupport.waitFor(() -> inbox.stream().anyMatch(m -> m.getFrom().toString().startsWith(roomId + "@")
                    && m.getExtension("x", "urn:xmpp:muclight:0#destroy") != null));
        }
        // Lists Bob's rooms on the MUC Light domain; the disbanded room must not be among them.
        assertTrue(MultiUserChatLightManager.getInstanceFor(bob).getOccupiedRooms(JidCreate.domainBareFrom("muclight." + ChatServers.domain()))
                .stream().noneMatch(j -> j.toString().startsWith(roomId + "@")));
        ChatTestSupport.waitFor(() -> context.getString(R.string.group_disbanded).equals(ShadowToast.getTextOfLatestToast()));
        // After disbanding, the app's copy of the room no longer has Ann as a member.
        ChatTestSupport.waitFor(() -> !ChatRoomManager.getInstance(context).getRoom(roomId).isMember(annUser));
    }

    @Test
    public void membersAddedOnTheDetailsScreenJoinTheGroup() throws Exception {
        String roomId = UUID.randomUUID().toString();
        // Made with only Bob, so Carol is the one contact left to add.
        assertEquals(1, MucLightUtils.createRoom(context, roomId, "Trip", "Plans", Arrays.asList(bobUser)));
        RoomDetailsActivity details = openDetails(roomId);
        RecyclerView list = details.findViewById(R.id.participantList);

        // The invite control sits in the header at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvInviteMember).performClick();
        Intent pickRequest = AppFlow.nextStarted();
        SelectPeersActivity peers = ChatTestSupport.open(SelectPeersActivity.class, pickRequest);
        ListView peerList = peers.findViewById(R.id.peersListView);
        // Bob, a member already, can't be picked again.
        assertEquals("Bob", peerList.getAdapter().getItem(0));
        assertFalse(peerList.getAdapter().isEnabled(0));
        AppFlow.clickRow(peerList, "Carol");
        peers.findViewById(R.id.doneButton).performClick();
        // Hands the picked peers back to the details screen, which sends the invite to the server.
        shadowOf(details).receiveResult(pickRequest, shadowOf(peers).getResultCode(), shadowOf(peers).getResultIntent());

        // Carol is told she is a member, and Bob, already in the room, gets a notice of her
        // joining.
        assertNotNull(affiliationsNotice(carolInbox, roomId, carolUser, MUCLightAffiliation.member));
        assertNotNull(affiliationsNotice(bobInbox, roomId, carolUser, MUCLightAffiliation.member));
        ChatTestSupport.waitFor(() -> context.getString(R.string.group_new_participants_added).equals(ShadowToast.getTextOfLatestToast()));
        ChatTestSupport.waitFor(() -> ChatRoomManager.getInstance(context).getRoom(roomId).isMember(carolUser));
        // Three members, Ann, Bob and Carol, plus the header and footer rows, give 5 items.
        ChatTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3 + 2);
    }
}
