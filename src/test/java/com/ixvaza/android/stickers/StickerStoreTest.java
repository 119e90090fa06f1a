/*
 * Tests StickerStore's owned-set bookkeeping without a server. updateOwnedFromSets records which
 * sets a user owns; when its last argument is true, it also sorts the given list in place, owned
 * sets first in the stored order. syncOwnedSets stores the order the user gave, and setOwned hides
 * a set while keeping it owned. Each test uses its own user id, so one test's data does not affect
 * the other. The plain Application config leaves out the app's own application class.
 */
package com.ixvaza.android.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvaza.android.model.DalStickerSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The owned sets keep the order the user gave them in My sticker sets, and that order is
 * applied to the server's list; a set hidden from the chat tabs stays owned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerStoreTest {

    /**
     * Builds a set with only an id and an owned flag, all the bookkeeping below reads.
     */
    private static DalStickerSet set(String id, boolean owned) {
        DalStickerSet set = new DalStickerSet();
        set.setId(id);
        set.setOwned(owned);
        return set;
    }

    private static List<String> ids(List<DalStickerSet> sets) {
        List<String> ids = new ArrayList<>();
        for (DalStickerSet set : sets) ids.add(set.getId());
        return ids;
    }

    @Test
    public void reorderedOwnedSetsSortTheServerList() {
        Application context = RuntimeEnvironment.getApplication();
        // Copied into an ArrayList because the call below reorders this list in place.
        List<DalStickerSet> server = new ArrayList<>(Arrays.asList(set("a", true), set("b", false), set("c", true)));
        StickerStore.updateOwnedFromSets(context, "u1", server, true);
        // The owned sets a and c keep their server order and the unowned b goes last.
        assertEquals(Arrays.asList("a", "c", "b"), ids(server));

        // The user drags c above a.
        StickerStore.syncOwnedSets(context, "u1", Arrays.asList(set("c", true), set("a", true)));

        List<DalStickerSet> again = new ArrayList<>(Arrays.asList(set("a", true), set("b", false), set("c", true)));
        // The same server list now follows the stored order: c and a first, b still last.
        StickerStore.updateOwnedFromSets(context, "u1", again, true);
        assertEquals(Arrays.asList("c", "a", "b"), ids(again));
    }

    @Test
    public void hiddenSetStaysOwnedAndOnlyOwnedSetsAreKept() {
        Application context = RuntimeEnvironment.getApplication();
        // With false nothing is sorted, so a fixed-size list is enough.
        StickerStore.updateOwnedFromSets(context, "u2", Arrays.asList(set("a", true), set("b", true)), false);

        StickerStore.setOwned(context, "u2", "a", false);
        // isOwned still reports the hidden set, while its owned flag reads false.
        assertTrue(StickerStore.isOwned(context, "u2", "a"));
        assertFalse(StickerStore.findOwnedSet("a", StickerStore.getOwnedSets(context, "u2")).owned);

        // The server no longer lists b as owned: it is dropped.
        StickerStore.updateOwnedFromSets(context, "u2", Arrays.asList(set("b", false)), false);
        // The server's newer list no longer marks b as owned, so it is gone from the store.
        assertFalse(StickerStore.isOwned(context, "u2", "b"));
        // Ownership is kept per user, so u3 owns nothing.
        assertFalse(StickerStore.isOwned(context, "u3", "a"));
    }
}
