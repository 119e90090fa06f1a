/*
 * Opens the sticker gallery from the main screen's menu for a logged-in customer and checks that
 * each of its three tabs fills from WebApiServer. rows reads a tab's list from its fragment, found
 * by tag, and counts only data rows. Selecting a tab is followed by a wait, because each list
 * loads asynchronously. The test then taps the Animals category, checks the intent it starts, and
 * builds StickerCategoryActivity from that intent to see its two sets load.
 */
package com.ixvaza.android.stickers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ixvaza.android.R;
import com.ixvaza.android.stickers.ui.StickerCategoryActivity;
import com.ixvaza.android.stickers.ui.StickerGalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/** The gallery's top, new and category tabs, and a category's screen. */
@RunWith(RobolectricTestRunner.class)
public class StickerGalleryTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // Null means no referral code at sign-up.
        server = StoreTestSupport.startAndLogIn(RuntimeEnvironment.getApplication(), "gallery@example.org", null);
    }

    @After
    public void tearDown() {
        // Unbinds DalService, stops the server and clears the session, even when the test failed.
        StoreTestSupport.stop(server);
    }

    private static int rows(StickerGalleryActivity activity, String tag, int listId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns 0 until the fragment, its view and the adapter exist, so waitFor keeps polling
        // instead of failing on null.
        if (fragment == null || fragment.getView() == null) return 0;
        ListView list = fragment.getView().findViewById(listId);
        // Header and footer rows are not data; an adapter of 6 with one header and one footer
        // gives 4.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void galleryShowsTopNewAndCategoriesAndOpensACategory() throws Exception {
        final StickerGalleryActivity activity = StoreTestSupport.openFromMainMenu(R.id.action_sticker_store, StickerGalleryActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Top, new and categories.
        assertEquals(3, tabs.getTabCount());

        // Top: the four sets of the stand-in.
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows(activity, "top", R.id.stickerSetsListView) == 4; }
        });

        // Selecting the tab creates its fragment, tagged "new", which rows then finds.
        tabs.getTabAt(1).select();
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows(activity, "new", R.id.stickerSetsListView) == 1; }
        });

        tabs.getTabAt(2).select();
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows(activity, "cat", R.id.categoriesListView) == 3; }
        });
        ListView categories = activity.getSupportFragmentManager().findFragmentByTag("cat").getView().findViewById(R.id.categoriesListView);
        // Stays -1 if no category is named Animals; if the name repeats, the last match wins.
        int animals = -1;
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if ("Animals".equals(categories.getAdapter().getItem(i))) animals = i;
        }
        shadowOf(categories).performItemClick(animals);

        // Tapping a category starts its screen rather than switching tabs.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickerCategoryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Animals", opened.getStringExtra("category"));

        // Built from the started intent itself, so the "category" extra reaches the new screen.
        final StickerCategoryActivity category = Robolectric.buildActivity(StickerCategoryActivity.class, opened).setup().get();
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment sets = category.getSupportFragmentManager().findFragmentByTag("category_sets");
                // As in rows, returns false until the fragment and its view exist.
                if (sets == null || sets.getView() == null) return false;
                ListView list = sets.getView().findViewById(R.id.stickerSetsListView);
                // cats and dogs
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2;
            }
        });
    }
}
