/*
 * Runs Ann's chat screen against live chat and web servers while a second XMPP connection plays
 * Bob, checking stickers and emoji in both directions. setUp resets chat state, starts the
 * servers, creates both customers, logs Ann into the app and connects Bob, whose incoming messages
 * collect in bobInbox; tearDown ends the chat before it closes Bob's connection and the servers.
 * Each test drives the screen through openChat and openPanel, has Bob answer with bobSendsSticker
 * or a plain message, and polls with ChatTestSupport.waitFor until Bob's inbox or the conversation
 * list shows the result.
 */
package com.ixvaza.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.stickers.StickerSetService;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.util.StorageUtil;
import com.ixvaza.android.xmpp.ChatTestSupport;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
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
import org.robolectric.shadows.ShadowLooper;

import standin.webapi.WebApiServer;

/**
 * Stickers and emoji in chat against the real server: the app's user Ann with Bob, a plain
 * XMPP client speaking the app's wire format (body DAL_STICKER_MSG with the sticker as
 * jabber:x:oob url sticker://set/file; emoji as plain text in the body).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerAndEmojiMessagesTest {

    /**
     * The code point is above 0xFFFF, so Character.toChars gives a surrogate pair and the string
     * is two chars long; "Hi " + SMILE is therefore five chars long.
     */
    private static final String SMILE = new String(Character.toChars(0x1f604));

    private Application context;
    private WebApiServer server;
    private String bobUser;
    private XMPPTCPConnection bob;
    /**
     * Smack's async listener fills this on its own threads while the test thread reads it inside
     * waitFor, hence a copy-on-write list.
     */
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ChatTestSupport.resetChat(context);
        StickerStore.clearRecentCache();
        // DalApplication sets up the image loader the set icons are shown through.
        if (!ImageLoader.getInstance().isInited()) {
            // The image loader is a process-wide singleton, so it is set up on the first test only
            // and reused by later ones.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        server = ChatTestSupport.startServers();
        ChatTestSupport.newCustomer("ann@example.com", "Ann");
        bobUser = ChatTestSupport.newCustomer("bob@example.com", "Bob");
        ChatTestSupport.connectApp(context, ChatTestSupport.logIn(context, "ann@example.com"));
        bob = ChatTestSupport.peer(bobUser);
        // Every Message stanza sent to Bob is appended; the cast holds because the filter lets
        // only Message stanzas through.
        bob.addAsyncStanzaListener(stanza -> bobInbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
        AppFlow.bindDalService();
    }

    @After
    public void tearDown() throws Exception {
        // The sticker panel counts itself among the image loader's clients until it stops.
        ChatTestSupport.endChat(context);
        StickerStore.clearRecentCache();
        if (bob != null) bob.disconnect();
        if (server != null) server.stop();
        DalSessionManager.clearInstance();
    }

    private DalChatActivity openChat() throws Exception {
        Intent intent = new Intent(context, DalChatActivity.class).putExtra("remote_entity", bobUser);
        return ChatTestSupport.open(DalChatActivity.class, intent);
    }

    /** Opens the sticker and emoji panel under the message bar and shows the given page. */
    private void openPanel(DalChatActivity activity, int page) throws Exception {
        activity.findViewById(R.id.iconMsgImageButton).performClick();
        // The tab host exists only after the click has opened the panel, so the wait comes before
        // the cast; in these tests page 0 is the sticker grid and page 1 the emoji grid.
        ChatTestSupport.waitFor(() -> activity.findViewById(android.R.id.tabhost) != null);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(page);
        // Runs the posted main-thread work so the chosen tab's grid is in place before the caller
        // looks it up.
        ShadowLooper.idleMainLooper();
    }

    /** Bob sends a sticker the way the app does. */
    private void bobSendsSticker(String sticker) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        m.setBody("DAL_STICKER_MSG");
        m.addExtension(StandardExtensionElement.builder("x", "jabber:x:oob").addElement("url", "sticker://" + sticker).build());
        bob.sendStanza(m);
    }

    /**
     * True only if some message has the body DAL_STICKER_MSG and an oob element whose url text
     * equals the given url exactly.
     */
    private static boolean hasSticker(List<Message> inbox, String url) {
        for (Message m : inbox) {
            StandardExtensionElement x = (StandardExtensionElement) m.getExtension("x", "jabber:x:oob");
            if (x != null && "DAL_STICKER_MSG".equals(m.getBody()) && url.equals(x.getFirstElement("url").getText())) return true;
        }
        return false;
    }

    /** Whether the conversation row shown at the position is a sticker with its image loaded. */
    private static boolean stickerShown(ListView list, int position) {
        // Returns false instead of failing while the row is not listed yet, so the check can be
        // polled.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= position) return false;
        // A fresh row is built with no convertView, so the check sees what the adapter binds right
        // now.
        View row = list.getAdapter().getView(position, null, list);
        ImageView image = row.findViewById(R.id.msgImageView);
        Drawable d = (image == null) ? null : image.getDrawable();
        // A drawable whose class is named AsyncDrawable does not count even if it is a
        // BitmapDrawable; only a non-null bitmap from another class means the image has loaded.
        return d instanceof BitmapDrawable && !"AsyncDrawable".equals(d.getClass().getSimpleName())
                && ((BitmapDrawable) d).getBitmap() != null;
    }

    @Test
    public void stickerIsSentFromThePickerAndBobsStickerIsShown() throws Exception {
        // Ann has the free set "cats" (bought and downloaded the way the set's screen does it).
        Intent get = new Intent(context, StickerSetService.class).putExtra("sticker_set", "cats").putExtra("purchase_first", true);
        // Starts the service directly with startId 1, then waits for "cats" to appear among the
        // downloaded set ids before the chat opens.
        Robolectric.buildService(StickerSetService.class, get).create().startCommand(0, 1);
        ChatTestSupport.waitFor(() -> StickerStore.getDownloadedSetIds(context).contains("cats"));

        DalChatActivity activity = openChat();
        openPanel(activity, 0);
        GridView grid = activity.findViewById(R.id.stickerGridView);
        ChatTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        ChatTestSupport.waitFor(() -> hasSticker(bobInbox, "sticker://cats/s01.png"));

        bobSendsSticker("cats/s02.png");
        ListView list = activity.findViewById(R.id.chatListView);
        // Ann's sent sticker is row 0, so Bob's s02 is expected at row 1 with its bitmap loaded.
        ChatTestSupport.waitFor(() -> stickerShown(list, 1), () -> ChatTestSupport.rows(list, bobUser));
    }

    @Test
    public void stickerOfASetAnnLacksIsFetchedAndShown() throws Exception {
        // The dogs set was never downloaded, so the file is absent before Bob's message and has to
        // be fetched when the message arrives.
        File sticker = new File(StorageUtil.getStickerSetStorageLocation(context), "dogs/s01.png");
        assertFalse(sticker.exists());
        DalChatActivity activity = openChat();

        bobSendsSticker("dogs/s01.png");

        ListView list = activity.findViewById(R.id.chatListView);
        // Passes only once the file has been written and Bob's sticker, the only row, shows a
        // loaded bitmap.
        ChatTestSupport.waitFor(() -> sticker.isFile() && stickerShown(list, 0), () -> ChatTestSupport.rows(list, bobUser));
    }

    @Test
    public void emojiIsSentFromTheGridAndBobsEmojiIsShownAsImages() throws Exception {
        DalChatActivity activity = openChat();
        openPanel(activity, 1);
        GridView grid = activity.findViewById(R.id.emojiGridView);
        ChatTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Tapping the first emoji puts it into the message bar, and the send button then sends it;
        // Bob's inbox must show a body of exactly SMILE.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        activity.findViewById(R.id.sendMsgImageButton).performClick();

        ChatTestSupport.waitFor(() -> {
            for (Message m : bobInbox) {
                if (SMILE.equals(m.getBody())) return true;
            }
            return false;
        });

        Message m = new Message(JidCreate.entityBareFrom(ChatTestSupport.annJid(context)), Message.Type.chat);
        m.setBody("Hi " + SMILE);
        bob.sendStanza(m);
        ListView list = activity.findViewById(R.id.chatListView);
        // Ann's emoji is row 0 and Bob's greeting is row 1, so the list must hold exactly two
        // rows.
        ChatTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TextView text = list.getAdapter().getView(1, null, list).findViewById(R.id.msgTextView);
        assertEquals("Hi " + SMILE, text.getText().toString());
        // The text still holds the emoji chars, but exactly one ImageSpan lies across the whole
        // text, for the single emoji, and it must carry a drawable.
        ImageSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertNotNull(spans[0].getDrawable());
    }
}
