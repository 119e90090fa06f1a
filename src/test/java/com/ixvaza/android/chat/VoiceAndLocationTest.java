/*
 * Exercises voice and location messages between Ann, the app's user on DalChatActivity, and Bob, a
 * separate XMPP connection, against live chat and web servers. setUp starts the servers, creates
 * and logs in the customers and gathers every message Bob receives in bobInbox. Each test acts on
 * Ann's screen, waits until Bob's inbox holds the expected kind of message, answers as Bob, and
 * checks how the screen lists and opens his reply. bobsRow reads the adapter's cursor rows to find
 * Bob's incoming message once its attachment is stored. The third test seeds a location row in the
 * database and forwards it.
 */
package com.ixvaza.android.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.chat.ui.LocationPickerActivity;
import com.ixvaza.android.chat.ui.LocationViewActivity;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.xmpp.ChatTestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import standin.webapi.WebApiServer;

/**
 * Voice messages and locations between the app's user Ann and Bob, a plain XMPP client
 * that speaks the app's wire format: a body naming the kind of message, the file's URL in a
 * jabber:x:oob element, the place in a geoloc element.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceAndLocationTest {

    private Application context;
    private WebApiServer server;
    private String bobUser;
    private XMPPTCPConnection bob;
    /**
     * Smack's listener threads append to this while the test thread scans it, hence copy-on-write.
     */
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ChatTestSupport.resetChat(context);
        server = ChatTestSupport.startServers();
        ChatTestSupport.newCustomer("ann@example.com", "Ann");
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        ChatTestSupport.connectApp(context, ChatTestSupport.logIn(context, "ann@example.com"));
        bob = ChatTestSupport.peer(bobUser);
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
        AppFlow.bindDalService();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the chat screen releases its voice player.
        ChatTestSupport.endChat(context);
        if (bob != null) bob.disconnect();
        if (server != null) server.stop();
    }

    private DalChatActivity openChatWithBob(boolean ptt) {
        // commit() stores pref_ptt synchronously, before the activity is created; the voice test
        // sets it true before it presses record_button.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_ptt", ptt).commit();
        Intent intent = new Intent(context, DalChatActivity.class).putExtra("remote_entity", bobUser);
        return ChatTestSupport.open(DalChatActivity.class, intent);
    }

    /**
     * Returns the first received message with exactly that body, or null, so callers can poll it.
     */
    private Message bobReceived(String body) {
        for (Message m : bobInbox) {
            if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    /**
     * Builds a chat message from Bob to Ann's bare JID with the given body; callers add the oob or
     * geoloc extension afterwards.
     */
    private Message toAnn(String body) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        m.setBody(body);
        return m;
    }

    /** The list position of Bob's message once both are listed and his attachment is stored as the prefix says, else -1. */
    private static int bobsRow(ListView list, String var1Prefix) {
        ListAdapter adapter = list.getAdapter();
        // Expects exactly two rows, Ann's message and Bob's; any other count, a third row
        // included, gives -1.
        if (adapter == null || adapter.getCount() != 2) return -1;
        for (int i = 0; i < 2; i++) {
            // The adapter's items are cursors positioned on the row, and columns are read by name.
            Cursor row = (Cursor) adapter.getItem(i);
            String var1 = row.getString(row.getColumnIndexOrThrow("var1"));
            // Bob's row is the incoming one whose var1 starts with the prefix, such as "audio,"
            // with the stored path after it; a null var1 means the attachment is not stored yet.
            if (row.getInt(row.getColumnIndexOrThrow("incoming")) == 1 && var1 != null && var1.startsWith(var1Prefix)) return i;
        }
        return -1;
    }

    @Test
    public void voiceMessagesGoBothWaysAndBobsIsPlayed() throws Exception {
        // Recording needs the microphone and storage permissions, granted up front so that the
        // press starts a recording.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DalChatActivity activity = openChatWithBob(true);
        ListView list = activity.findViewById(R.id.chatListView);

        // Ann holds the record button for two seconds.
        View record = activity.findViewById(R.id.record_button);
        // Both events carry the current uptime; advancing the shadow clock by 2000 ms between them
        // makes the hold two seconds long, over the one-second minimum.
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));

        // Other services may have been started first, so the queue is drained until the
        // FileMsgOutService intent turns up; null means it never did.
        Intent upload = shadowOf(context).getNextStartedService();
        while (upload != null && !FileMsgOutService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(context).getNextStartedService();
        }
        assertNotNull("voice message handed to FileMsgOutService", upload);
        // Robolectric's recorder writes no sound: the microphone's bytes go into the file it was given.
        byte[] annVoice = "ann's voice, AAC in MPEG-4".getBytes("UTF-8");
        // The intent's file_path extra names the recording; writing known bytes there lets the
        // test compare them with what Bob downloads.
        Files.write(new File(upload.getStringExtra("file_path")).toPath(), annVoice);
        // The service is run by hand with startId 1, since under Robolectric starting a service
        // only records the intent.
        Robolectric.buildService(FileMsgOutService.class, upload).create().startCommand(0, 1);

        ChatTestSupport.waitFor(() -> bobReceived("DAL_AUDIO_MSG") != null);
        StandardExtensionElement oob = (StandardExtensionElement) bobReceived("DAL_AUDIO_MSG").getExtension("x", "jabber:x:oob");
        // Fetching the oob url from the web server must return exactly the bytes written to Ann's
        // recording.
        try (InputStream in = new URL(oob.getFirstElement("url").getText()).openStream()) {
            assertArrayEquals(annVoice, in.readAllBytes());
        }

        // Bob records his answer, uploads it as his phone does and sends its URL.
        byte[] bobVoice = "bob's voice, AAC in MPEG-4".getBytes("UTF-8");
        // The upload goes to the same web server under Bob's account; on success up.data holds the
        // file's URL, which the message then carries.
        QueryResult up = StickerDownloader.upload(bobUser, ChatTestSupport.PASSWORD, "/sdcard/answer.m4a", bobVoice, null);
        assertEquals(WebQueryResponse.SUCCESS, up.response);
        Message answer = toAnn("DAL_AUDIO_MSG");
        StandardExtensionElement.Builder url = StandardExtensionElement.builder("x", "jabber:x:oob");
        url.addElement("url", (String) up.data);
        answer.addExtension(url.build());
        bob.sendStanza(answer);

        // Both voice messages are listed; Bob's is downloaded.
        ChatTestSupport.waitFor(() -> bobsRow(list, "audio,") >= 0, () -> ChatTestSupport.rows(list, bobUser));
        int bobs = bobsRow(list, "audio,");
        Cursor stored = (Cursor) list.getAdapter().getItem(bobs);
        // var1 holds the kind and the local path joined by a comma, so "audio,/some/answer.m4a"
        // splits to the path at index 1, and that file must hold Bob's bytes.
        String downloaded = stored.getString(stored.getColumnIndexOrThrow("var1")).split(",")[1];
        assertArrayEquals(bobVoice, Files.readAllBytes(new File(downloaded).toPath()));

        // Ann taps play on Bob's message: the phone's decoder takes any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects the shadow of each MediaPlayer created from here on, so the test can find the
        // one the tap creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        View row = list.getAdapter().getView(bobs, null, list);
        ImageView play = row.findViewById(R.id.msgAudioPlayImageView);
        play.performClick();

        // Exactly one player must exist and have reached STARTED on the downloaded file, and the
        // play icon must have switched to the pause drawable.
        ChatTestSupport.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(downloaded), players.get(0).getDataSource());
        assertEquals(R.drawable.ic_pause_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void locationsGoBothWaysAndBobsIsShownOnTheMap() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DalChatActivity activity = openChatWithBob(false);
        ListView list = activity.findViewById(R.id.chatListView);

        // Ann opens the media options, picks a place and sends it.
        activity.findViewById(R.id.mediaMsgImageButton).performClick();
        ChatTestSupport.waitFor(() -> activity.findViewById(R.id.sendLocationButton) != null);
        activity.findViewById(R.id.sendLocationButton).performClick();
        // The send-location button starts LocationPickerActivity for a result; instead of running
        // the picker, the test returns RESULT_OK with the chosen LatLng under selected_latlng.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("selected_latlng", new LatLng(48.85837, 2.29448)));

        ChatTestSupport.waitFor(() -> bobReceived("DAL_LOCATION_MSG") != null);
        GeoLocation annPlace = (GeoLocation) bobReceived("DAL_LOCATION_MSG").getExtension(GeoLocation.ELEMENT, GeoLocation.NAMESPACE);
        // Bob's geoloc element must carry the picked coordinates to within 1e-9.
        assertEquals(48.85837, annPlace.getLat(), 1e-9);
        assertEquals(2.29448, annPlace.getLon(), 1e-9);

        // Bob answers with where he is.
        Message answer = toAnn("DAL_LOCATION_MSG");
        // The answer has a negative latitude and a positive longitude, and their signs show up as
        // hemispheres in the map screen's text.
        answer.addExtension(GeoLocation.builder().setLat(-33.8688).setLon(151.2093).build());
        bob.sendStanza(answer);

        // Bob's location is listed with its map thumbnail drawn on the phone.
        int mapWidth = context.getResources().getDimensionPixelSize(R.dimen.map_thumbnail_width);
        ChatTestSupport.waitFor(() -> bobsRow(list, "location,") >= 0, () -> ChatTestSupport.rows(list, bobUser));
        int bobs = bobsRow(list, "location,");
        View row = list.getAdapter().getView(bobs, null, list);
        ImageView thumbnail = row.findViewById(R.id.msgImageView);
        ChatTestSupport.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == mapWidth);

        // Tapping it opens the map at Bob's coordinates.
        list.performItemClick(row, bobs, list.getAdapter().getItemId(bobs));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Started activities queue up, so entries are skipped until the one for
        // LocationViewActivity appears.
        while (view != null && !LocationViewActivity.class.getName().equals(view.getComponent().getClassName())) {
            view = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("location view opened", view);
        // The captured intent opens the map screen itself, which takes Bob's coordinates from it.
        LocationViewActivity map = ChatTestSupport.open(LocationViewActivity.class, view);
        // -33.8688 is printed with five decimals and its sign turned into S, and 151.2093 likewise
        // with E, giving "33.86880° S, 151.20930° E".
        assertEquals("33.86880\u00b0 S, 151.20930\u00b0 E",
                ((TextView) map.findViewById(R.id.locationAddressTextView)).getText().toString());
        assertTrue(((ImageView) map.findViewById(R.id.locationMapImageView)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void forwardedLocationArrivesAsALocation() throws Exception {
        // Serializes the geoloc element to its XML string with no enclosing namespace given; this
        // string is what the seeded row stores for the place.
        String place = GeoLocation.builder().setLat(51.5007).setLon(-0.1246).build().toXML(null).toString();
        // Seeds one incoming location message from Bob with id m1 and an empty body, the place XML
        // in the argument after the null file path, before the screen opens.
        ChatDatabaseHelper.getInstance(context).insertMessage(bobUser, true, "m1", "", System.currentTimeMillis(), 0, false,
                "location", null, place, null);
        DalChatActivity activity = openChatWithBob(false);
        ListView list = activity.findViewById(R.id.chatListView);
        // The seeded row is the only one, so the list must hold exactly one row before the menu is
        // opened.
        ChatTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Message menu -> Forward, to Bob.
        ListAdapter adapter = list.getAdapter();
        // Calls the long-click listener directly on row 0 to open the message menu, then runs the
        // main looper so the dialog is shown.
        list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(0, null, list), 0, adapter.getItemId(0));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int forward = -1;
        for (int i = 0; i < items.getCount(); i++) {
            // The Forward entry is found by its string rather than a fixed index; forward stays -1
            // if no entry matches.
            if (context.getString(R.string.msg_forward).equals(String.valueOf(items.getItem(i)))) forward = i;
        }
        menu.getListView().performItemClick(null, forward, forward);
        ShadowLooper.idleMainLooper();
        // Forwarding starts a contact picker for a result, and the test answers with a set holding
        // one DalContact for Bob under selected_peer_contacts.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        HashSet<DalContact> peers = new HashSet<>();
        peers.add(new DalContact(bobUser, "Bob", "", "Bob", "bob@example.com"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_peer_contacts", peers));

        ChatTestSupport.waitFor(() -> bobReceived("DAL_LOCATION_MSG") != null);
        GeoLocation got = (GeoLocation) bobReceived("DAL_LOCATION_MSG").getExtension(GeoLocation.ELEMENT, GeoLocation.NAMESPACE);
        // The forwarded message must reach Bob as DAL_LOCATION_MSG with the seeded latitude
        // carried in its geoloc element.
        assertEquals(51.5007, got.getLat(), 1e-9);
    }
}
