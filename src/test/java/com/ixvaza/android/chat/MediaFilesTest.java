/*
 * Exercises photo, video and file messages through the real chat screen, with Ann's app on one
 * side and Bob on a raw XMPP connection that records incoming message stanzas. Outgoing media runs
 * pick, description screen, result back to DalChatActivity, then FileMsgOutService, which the test
 * starts by hand because Robolectric only records started services; Bob then checks the message
 * body, the description and the bytes behind the link in the message's jabber:x:oob element.
 * Incoming media is uploaded with StickerDownloader.upload and linked in the same element; the
 * test waits until the app has stored and downloaded it and the list row shows it, then opens it
 * through taps and the long-press menu.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.image_swipe.PhotoViewerActivity;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.chat.ui.PhotoMsgDescActivity;
import com.ixvaza.android.chat.ui.PhotoMsgViewActivity;
import com.ixvaza.android.chat.ui.VideoMsgDescActivity;
import com.ixvaza.android.chat.ui.VideoMsgViewActivity;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.xmpp.ChatTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.webapi.WebApiServer;

/**
 * Photo, video and file messages between the app's user Ann and Bob, a plain XMPP client:
 * what Ann picks and describes is uploaded to the web API's send_file and reaches Bob as a link he
 * can fetch; what Bob uploads and links is downloaded by the app, shown in the conversation and
 * opened in its viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaFilesTest {

    private Application context;
    private WebApiServer server;
    private String bobUser;
    private XMPPTCPConnection bob;
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();
    /**
     * The chat screen with Bob that setUp opens; every test drives it and reads the activities and
     * services it starts.
     */
    private DalChatActivity chat;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ChatTestSupport.resetChat(context);
        server = ChatTestSupport.startServers();
        ChatTestSupport.newCustomer("ann@example.com", "Ann");
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        ChatTestSupport.connectApp(context, ChatTestSupport.logIn(context, "ann@example.com"));
        bob = ChatTestSupport.peer(bobUser);
        // Only Message stanzas pass the filter, so the cast in the listener cannot fail.
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
        // Granted before any screen opens, so the app's permission checks see it from the start.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppFlow.bindDalService();
        // The chat screen opens after the service is bound, with remote_entity naming Bob's user
        // as the other side of the conversation.
        chat = ChatTestSupport.open(DalChatActivity.class,
                new Intent(context, DalChatActivity.class).putExtra("remote_entity", bobUser));
    }

    @After
    public void tearDown() throws Exception {
        // Teardown undoes setUp in reverse: chat first, then Bob's connection, then the server,
        // the last two guarded against a setUp that failed early.
        ChatTestSupport.endChat(context);
        if (bob != null) bob.disconnect();
        if (server != null) server.stop();
    }

    /**
     * Encodes a solid blue bitmap of the given size as JPEG at quality 90 in the cache directory;
     * the width is what later checks compare, for example 80 for beach.jpg at Bob and 64 for
     * hill.jpg in the viewers.
     */
    private File photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Writes the text as UTF-8 bytes, so a test can compare a transferred file byte for byte with
     * a string.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Ann's description screen sends; the chat hands the file to FileMsgOutService, which runs. */
    private void describeAndSend(Class<? extends AppCompatActivity> descClass, String desc) {
        // After the pick, the chat started the description screen for a result; its intent is
        // reused both to open that screen and to deliver the result back.
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(descClass.getName(), open.getComponent().getClassName());
        AppCompatActivity screen = ChatTestSupport.open(descClass, open);
        ((EditText) screen.findViewById(R.id.mediaDescEditText)).setText(desc);
        screen.findViewById(R.id.sendMediaButton).performClick();
        // Robolectric does not pass results between activities by itself, so the description
        // screen's result code and intent are handed to the chat here.
        shadowOf(chat).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(runStartedFileService());
    }

    /** Runs FileMsgOutService for the request the chat screen started, if there is one. */
    private boolean runStartedFileService() {
        // Each call to getNextStartedService removes one recorded start, so the loop skips other
        // services until it finds FileMsgOutService, and a later call sees only newer starts.
        for (Intent service = shadowOf(context).getNextStartedService(); service != null;
                service = shadowOf(context).getNextStartedService()) {
            if (FileMsgOutService.class.getName().equals(service.getComponent().getClassName())) {
                // create followed by startCommand with flags 0 and start id 1 runs the service
                // once for this request.
                Robolectric.buildService(FileMsgOutService.class, service).create().startCommand(0, 1);
                return true;
            }
        }
        return false;
    }

    /** The file message Bob got: its body, description, and the bytes behind its link. */
    private byte[] bobReceives(String body, String desc) throws Exception {
        // Polls until a message with the body arrives; the inbox only grows, so the loop below
        // then finds it.
        ChatTestSupport.waitFor(() -> {
            for (Message m : bobInbox) if (body.equals(m.getBody())) return true;
            return false;
        });
        for (Message m : bobInbox) {
            if (!body.equals(m.getBody())) continue;
            // The first message with the body is checked: its desc child must equal the
            // description, and the bytes at its url child are returned.
            StandardExtensionElement oob = (StandardExtensionElement) m.getExtension("x", "jabber:x:oob");
            assertEquals(desc, oob.getFirstElement("desc").getText());
            try (InputStream in = new URL(oob.getFirstElement("url").getText()).openStream()) {
                return in.readAllBytes();
            }
        }
        throw new AssertionError();
    }

    /** Bob uploads a file through send_file and sends Ann its link, as the app does. */
    private void bobSends(File file, String body, String desc) throws Exception {
        // On success upload returns the file's link as data, which becomes the url child of the
        // element built below.
        DalWebQuery.QueryResult upload = StickerDownloader.upload(bobUser, ChatTestSupport.PASSWORD, file.getPath(), null, null);
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS, upload.response);
        Message message = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        message.setBody(body);
        // Builds the same x element in the jabber:x:oob namespace that bobReceives reads, with url
        // and desc children.
        message.addExtension(StandardExtensionElement.builder("x", "jabber:x:oob")
                .addElement("url", (String) upload.data).addElement("desc", desc).build());
        bob.sendStanza(message);
    }

    /** Waits for Ann's row of the incoming message to be downloaded; returns its position. */
    private int downloadedRow(ListView list) throws Exception {
        // The wait ends once an incoming row with delivery_time 0 exists and the list adapter
        // shows as many rows as the cursor holds, meaning the list has caught up with the
        // database; ChatTestSupport.rows is passed as the second argument.
        ChatTestSupport.waitFor(() -> {
            Cursor c = ChatDatabaseHelper.getInstance(context).getMessagesCursor(bobUser);
            try {
                while (c.moveToNext()) {
                    if (c.getInt(c.getColumnIndexOrThrow("incoming")) == 1
                            && c.getLong(c.getColumnIndexOrThrow("delivery_time")) == 0) return list.getAdapter() != null
                            && list.getAdapter().getCount() == c.getCount();
                }
                return false;
            } finally {
                c.close();
            }
        }, () -> ChatTestSupport.rows(list, bobUser));
        // Takes the first incoming row in list order; each test receives just one message from
        // Bob, so that row is his.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (c.getInt(c.getColumnIndexOrThrow("incoming")) == 1) {
                // The row is a media row once the list has read the message again with its file.
                final int row = i;
                // Each poll fetches the row's cursor again from the adapter, since a cursor read
                // before the list refreshed keeps var1 null; c only supplies the column index.
                ChatTestSupport.waitFor(() -> !((Cursor) list.getAdapter().getItem(row)).isNull(c.getColumnIndexOrThrow("var1")),
                        () -> ChatTestSupport.rows(list, bobUser));
                return i;
            }
        }
        throw new AssertionError();
    }

    /** Picks an option of the message menu that a long press on the row opens. */
    private void choose(ListView list, int row, int label) {
        // The long-press listener is called directly with a row view built from the adapter for
        // that position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row,
                list.getAdapter().getItemId(row));
        // Idling the main looper lets the menu dialog appear before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Options are matched by text against the string resource, so their order in the menu
            // does not matter; a missing option fails with its text in the message.
            if (context.getString(label).equals(String.valueOf(items.getItem(i)))) {
                menu.getListView().performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + context.getString(label));
    }

    private static Bitmap shownBitmap(ImageView view) {
        Drawable d = view.getDrawable();
        // Only a plain BitmapDrawable counts: a subclass or any other drawable yields null, which
        // the waits treat as nothing shown yet.
        return d instanceof BitmapDrawable && d.getClass() == BitmapDrawable.class ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void photoIsSentAndAReceivedPhotoIsShown() throws Exception {
        chat.pickPhoto();
        // pickPhoto starts a picker for a result; the chat gets back RESULT_OK with the URI of an
        // 80 by 60 photo.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("beach.jpg", 80, 60))));
        describeAndSend(PhotoMsgDescActivity.class, "the beach");

        byte[] sent = bobReceives("DAL_PHOTO_MSG", "the beach");
        Bitmap atBob = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The decoded width equals the 80 the photo was made with, so the photo reached Bob
        // unscaled.
        assertEquals(80, atBob.getWidth());

        bobSends(photo("hill.jpg", 64, 48), "DAL_PHOTO_MSG", "the hill");
        ListView list = chat.findViewById(R.id.chatListView);
        int row = downloadedRow(list);
        long id = list.getAdapter().getItemId(row);
        // The stored attachment path for the row id must be an existing file, showing the download
        // is done.
        assertTrue(new File(ChatDatabaseHelper.getInstance(context).getAttachmentPath(id)).isFile());
        View rowView = list.getAdapter().getView(row, null, list);
        ImageView thumb = rowView.findViewById(R.id.msgImageView);
        // The thumbnail loads asynchronously, so the test polls until a bitmap is set.
        ChatTestSupport.waitFor(() -> shownBitmap(thumb) != null);
        assertEquals("the hill", ((TextView) rowView.findViewById(R.id.msgTextView)).getText().toString());

        // A tap opens PhotoViewerActivity, while the menu's msg_view option below opens
        // PhotoMsgViewActivity; both must show the 64 pixel wide photo.
        list.performItemClick(rowView, row, id);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), view.getComponent().getClassName());
        PhotoViewerActivity viewer = ChatTestSupport.open(PhotoViewerActivity.class, view);
        // The null check covers a viewer whose image view is not there yet.
        ChatTestSupport.waitFor(() -> {
            ImageView photo = viewer.findViewById(R.id.photoMsgImageView);
            return photo != null && shownBitmap(photo) != null;
        });
        assertEquals(64, shownBitmap(viewer.findViewById(R.id.photoMsgImageView)).getWidth());

        choose(list, row, R.string.msg_view);
        PhotoMsgViewActivity single = ChatTestSupport.open(PhotoMsgViewActivity.class,
                shadowOf(chat).getNextStartedActivity());
        ChatTestSupport.waitFor(() -> shownBitmap(single.findViewById(R.id.photoMsgImageView)) != null);
        assertEquals(64, shownBitmap(single.findViewById(R.id.photoMsgImageView)).getWidth());
        assertEquals("the hill", ((TextView) single.findViewById(R.id.photoDescTextView)).getText().toString());
    }

    @Test
    public void videoIsSentAndAReceivedVideoPlays() throws Exception {
        // The clip is a few text bytes in an .mp4 file; only its bytes matter, and they must reach
        // Bob unchanged.
        File clip = file("dive.mp4", "video frames");
        chat.pickVideo();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        describeAndSend(VideoMsgDescActivity.class, "the dive");

        assertArrayEquals(Files.readAllBytes(clip.toPath()), bobReceives("DAL_VIDEO_MSG", "the dive"));

        bobSends(file("reef.mp4", "more frames"), "DAL_VIDEO_MSG", "the reef");
        ListView list = chat.findViewById(R.id.chatListView);
        int row = downloadedRow(list);
        long id = list.getAdapter().getItemId(row);
        View rowView = list.getAdapter().getView(row, null, list);
        // A received video's row must also get a bitmap in its image view.
        ChatTestSupport.waitFor(() -> shownBitmap(rowView.findViewById(R.id.msgImageView)) != null);

        list.performItemClick(rowView, row, id);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoMsgViewActivity.class.getName(), view.getComponent().getClassName());
        VideoMsgViewActivity player = ChatTestSupport.open(VideoMsgViewActivity.class, view);
        // The player's video path must point at the downloaded file, whose content is Bob's text
        // "more frames".
        String played = shadowOf((VideoView) player.findViewById(R.id.videoMsgVideoView)).getVideoPath();
        assertEquals("more frames", new String(Files.readAllBytes(new File(played).toPath()), "UTF-8"));
        assertEquals("the reef", ((TextView) player.findViewById(R.id.videoDescTextView)).getText().toString());
    }

    @Test
    public void receivedFileIsStoredAndForwarded() throws Exception {
        // The app sends a document only by forwarding one it received. As on a device, a
        // document is no picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        bobSends(file("menu.pdf", "%PDF menu"), "DAL_FILE_MSG", "the menu");
        ListView list = chat.findViewById(R.id.chatListView);
        int row = downloadedRow(list);
        // getAttachmentPath for the row id gives the downloaded copy, compared with the text Bob
        // uploaded.
        String stored = ChatDatabaseHelper.getInstance(context).getAttachmentPath(list.getAdapter().getItemId(row));
        assertEquals("%PDF menu", new String(Files.readAllBytes(new File(stored).toPath()), "UTF-8"));

        choose(list, row, R.string.msg_forward);
        // Forwarding starts a contact picker for a result; the answer names Bob in
        // selected_peer_contacts as a HashSet of DalContact.
        Intent peers = shadowOf(chat).getNextStartedActivityForResult().intent;
        HashSet<DalContact> to = new HashSet<>();
        to.add(new DalContact(bobUser, "Bob", "", "Bob", "bob@example.com"));
        shadowOf(chat).receiveResult(peers, Activity.RESULT_OK, new Intent().putExtra("selected_peer_contacts", to));
        // The forward may start FileMsgOutService later, so the wait retries runStartedFileService
        // until a start is recorded and run.
        ChatTestSupport.waitFor(() -> runStartedFileService());

        // Bob gets a DAL_FILE_MSG with the original description and the same bytes, so forwarding
        // keeps both.
        assertEquals("%PDF menu", new String(bobReceives("DAL_FILE_MSG", "the menu"), "UTF-8"));
    }
}
