/*
 * Runs the sticker calls of DalWebQuery and StickerDownloader against a local WebApiServer. setUp
 * registers a fresh account whose credentials every call reuses. One test lists categories and
 * sticker sets, buys a set once the server-side balance allows it, and finds it in the owned list.
 * Another downloads a whole set and a single sticker into a temporary folder. The last uploads a
 * file, reads it back from the returned URL, and checks that a bad extension is refused.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromotedStickers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import standin.webapi.WebApiServer;

/** Sticker categories, lists, purchase, download (sticker_get) and file upload (send_file). */
@RunWith(RobolectricTestRunner.class)
public class StickerQueryTest {
    /**
     * The rule gives each test a new directory and deletes it afterwards, so downloaded files
     * never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebApiServer server;
    private DalAccount account;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        // Registered before each test because the server is new each time and keeps no earlier
        // accounts.
        account = (DalAccount) DalWebQuery.registerCustomer("hal@example.org", "Hal", "secret1", null, null, null, null, null).data;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listAndPurchaseChargesCredit() {
        // The cast is unchecked; on success data holds the category names.
        List<String> categories = (List<String>) DalWebQuery.getStickerCategories().data;
        assertTrue(categories.contains("Animals"));

        // Filtering by the Animals category returns the two sets the server holds in it.
        PromotedStickers animals = (PromotedStickers) DalWebQuery.getStickerList(account.getUserName(), account.getPassword(),
                Arrays.asList("Animals"), 1, 10, null, null).data;
        assertEquals(2, animals.getStickerSets().size());
        // With no category and "top" as the last argument, the result carries a promoted set, here
        // dogs.
        PromotedStickers top = (PromotedStickers) DalWebQuery.getStickerList(account.getUserName(), account.getPassword(),
                null, 1, 10, null, "top").data;
        assertEquals("dogs", top.getPromoted().getStickerSetId());

        // The balance is set directly on the server. At 100 the purchase is refused; at 250 it
        // succeeds and leaves 50, so dogs costs 200 here.
        server.setBalance("hal@example.org", 100);
        assertEquals(WebQueryResponse.SE_eUserInsufficientCredit,
                DalWebQuery.purchaseSticker(account.getUserName(), account.getPassword(), "dogs").response);
        server.setBalance("hal@example.org", 250);
        QueryResult bought = DalWebQuery.purchaseSticker(account.getUserName(), account.getPassword(), "dogs");
        assertEquals(50, ((DalCustomer) bought.data).getBalance());
        // After the purchase, the set info for dogs reports it as owned.
        DalStickerSet info = (DalStickerSet) DalWebQuery.setStickerInfo(account.getUserName(), account.getPassword(), "dogs").data;
        assertTrue(info.isOwned());
        // -1 is passed for both numeric arguments together with "owned", and the bought set comes
        // first in the result.
        PromotedStickers owned = (PromotedStickers) DalWebQuery.getStickerList(account.getUserName(), account.getPassword(),
                null, -1, -1, null, "owned").data;
        assertEquals("dogs", owned.getStickerSets().get(0).getId());
    }

    @Test
    public void stickerSetAndSingleStickerAreSaved() throws Exception {
        File root = folder.newFolder("stickers");
        // The cats set is fetched for locale en and saved under root/cats. On success, data is a
        // status message rather than a model object.
        QueryResult set = StickerDownloader.queryWithLocale(root, account.getUserName(), account.getPassword(), "cats", "en");
        assertEquals("Successfully downloaded, unpacked and saved sticker set.", set.data);
        assertTrue(new File(root, "cats/icon_normal.png").isFile());

        // A single sticker is fetched by file name into its set's folder, root/smiles/s01.png, and
        // must not be empty.
        QueryResult one = StickerDownloader.query(root, account.getUserName(), account.getPassword(), "smiles", "s01.png");
        assertEquals("Successfully downloaded and saved sticker.", one.data);
        assertTrue(new File(root, "smiles/s01.png").length() > 0);
    }

    @Test
    public void uploadedFileIsServedBack() throws Exception {
        byte[] data = "hello file".getBytes("UTF-8");
        // On success, data is a URL string where the server serves the uploaded bytes.
        QueryResult up = StickerDownloader.upload(account.getUserName(), account.getPassword(), "/sdcard/note.txt", data, null);
        assertEquals(WebQueryResponse.SUCCESS, up.response);
        // A plain URL stream reads the file back, which shows the stored bytes are identical to
        // those sent.
        try (InputStream in = new URL((String) up.data).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // The same bytes under a path ending in .exe are refused with SE_eFileBadExtension.
        assertEquals(WebQueryResponse.SE_eFileBadExtension,
                StickerDownloader.upload(account.getUserName(), account.getPassword(), "/sdcard/run.exe", data, null).response);
        // A password with characters beyond ASCII reaches the server whole.
        DalAccount zoe = (DalAccount) DalWebQuery.registerCustomer("zoe@example.org", "Zoe", "sécret1", null, null, null, null, null).data;
        assertEquals(WebQueryResponse.SUCCESS,
                StickerDownloader.upload(zoe.getUserName(), zoe.getPassword(), "/sdcard/note.txt", data, null).response);
    }
}
