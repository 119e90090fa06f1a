package com.ixvaza.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.callback.CallbackStateManager;
import com.ixvaza.android.callback.fragment.InCallFragment;
import com.ixvaza.android.calllogs.CallHistoryService;
import com.ixvaza.android.calllogs.ui.CallDetailsActivity;
import com.ixvaza.android.calllogs.ui.CallLogAdapter;
import com.ixvaza.android.chat.ui.MsgThreadsCursorFragment;
import com.ixvaza.android.chat.ui.MsgThreadsFragment;
import com.ixvaza.android.checkin.ui.CheckInActivity;
import com.ixvaza.android.credits.ui.EarnCreditsVer3Activity;
import com.ixvaza.android.contacts.ui.ContactsFragment;
import com.ixvaza.android.incentives.ui.IncentivesActivity;
import com.ixvaza.android.keypad.ui.KeypadFragment;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.promos.ui.PromotionsActivity;
import com.ixvaza.android.rates.ui.RatesActivity;
import com.ixvaza.android.referrals.ui.ReferralsActivity;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.stickers.ui.StickerGalleryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: pages for contacts, chats, the keypad and the call log, chosen by tab or by the
 * extra com.ixvaza.android.pageIndex. While an internet or SMS callback is under way, the in-call
 * panel is shown above the pages; its menu switch shows or hides the pages.
 */
public class DalMainActivity extends CallbackActivity implements InCallFragment.Callbacks,
        MsgThreadsCursorFragment.Callbacks {

    /**
     * These indexes must match the order of PAGE_TITLES and of MainPagerAdapter.getItem().
     */
    public static final int PAGE_CONTACTS = 0;
    public static final int PAGE_CHATS = 1;
    public static final int PAGE_KEYPAD = 2;
    public static final int PAGE_CALL_LOG = 3;

    /**
     * Indexed by page number; its length is the page count.
     */
    private static final int[] PAGE_TITLES = {R.string.main_page_contacts, R.string.main_page_chats,
            R.string.main_page_keypad, R.string.main_page_call_log};

    private static final String IN_CALL_FRAGMENT_TAG = "in_call_fragment";
    private static final String STATE_MENU_ON = "menuOn";

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View inCallContainer;

    private boolean menuOn = false;

    private BroadcastReceiver callbackStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dal_main_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = findViewById(R.id.mainTabLayout);
        viewPager = findViewById(R.id.mainViewPager);
        inCallContainer = findViewById(R.id.inCallContainer);

        // The adapter is set before setupWithViewPager(), which takes the tab titles from it.
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // Every page is kept, so that switching tabs does not rebuild the keypad or the lists.
        viewPager.setOffscreenPageLimit(PAGE_TITLES.length - 1);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });

        // On recreation the ViewPager restores its own page; only a fresh start opens the keypad
        // or the requested page.
        if (savedInstanceState != null) {
            menuOn = savedInstanceState.getBoolean(STATE_MENU_ON, false);
        } else {
            viewPager.setCurrentItem(PAGE_KEYPAD, false);
            showRequestedPage(getIntent());
        }
        updateTitle();

        // Registered only between onResume() and onPause().
        callbackStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateInCallPanel();
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then see the newest intent, not the one that created the
        // activity.
        setIntent(intent);
        showRequestedPage(intent);
    }

    /**
     * Turns to the page the intent's extra names, if any.
     */
    private void showRequestedPage(Intent intent) {
        if (intent == null) {
            return;
        }
        int pageIndex = intent.getIntExtra("com.ixvaza.android.pageIndex", -1);
        // A missing extra (-1) or an index past the last page leaves the page as it is.
        if (pageIndex >= 0 && pageIndex < PAGE_TITLES.length) {
            viewPager.setCurrentItem(pageIndex, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A number and call type a call screen left in the session go to the keypad, which reads
        // them as it resumes.
        DalSessionManager session = DalSessionManager.getInstance(this);
        if (session.pendingCallNumber != null) {
            session.selectedNumber = session.pendingCallNumber;
            session.callType = session.pendingCallType;
            // Cleared so the number is handed to the keypad only once.
            session.pendingCallNumber = null;
            session.pendingCallType = null;
            viewPager.setCurrentItem(PAGE_KEYPAD, false);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvaza.android.ACTION_CALLBACK_STATE_CHANGE");
        registerReceiver(callbackStateReceiver, filter);
        // Catches callback state changes broadcast while the receiver was unregistered.
        updateInCallPanel();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume().
        unregisterReceiver(callbackStateReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(STATE_MENU_ON, menuOn);
    }

    /**
     * Shows the in-call panel while a callback is under way (any state but idle) and removes it
     * otherwise.
     */
    private void updateInCallPanel() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment inCallFragment = fm.findFragmentByTag(IN_CALL_FRAGMENT_TAG);
        // Any non-zero state counts as a callback under way.
        boolean callbackActive = CallbackStateManager.getState(this) != 0;

        if (callbackActive) {
            if (inCallFragment == null) {
                // Committed at once so the next lookup by tag finds it and a second broadcast does
                // not add another panel; loss of state is allowed because every resume rebuilds
                // the panel from CallbackStateManager.
                fm.beginTransaction()
                        .add(R.id.inCallContainer, new InCallFragment(), IN_CALL_FRAGMENT_TAG)
                        .commitNowAllowingStateLoss();
            }
            inCallContainer.setVisibility(View.VISIBLE);
        } else {
            if (inCallFragment != null) {
                fm.beginTransaction().remove(inCallFragment).commitNowAllowingStateLoss();
            }
            inCallContainer.setVisibility(View.GONE);
            // The next callback starts with the pages hidden behind the panel.
            menuOn = false;
        }
        updatePagesVisibility();
    }

    private void updatePagesVisibility() {
        // Pages show when there is no panel, or when the panel's menu switch is on.
        boolean pagesShown = inCallContainer.getVisibility() != View.VISIBLE || menuOn;
        tabLayout.setVisibility(pagesShown ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(pagesShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMenuOn() {
        menuOn = true;
        updatePagesVisibility();
    }

    @Override
    public void onMenuOff() {
        menuOn = false;
        updatePagesVisibility();
    }

    @Override
    public boolean isMenuOn() {
        return menuOn;
    }

    /**
     * The conversations the chats page asked MsgThreadsCursorFragment for go to that page.
     */
    @Override
    public void onThreadsLoaded(Cursor cur) {
        // The first added chats page takes the cursor and, with it, the duty to close it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MsgThreadsFragment && fragment.isAdded()) {
                ((MsgThreadsFragment) fragment).onCursorLoaded(cur);
                return;
            }
        }
        // With no chats page to take it, the cursor is closed here so it does not leak.
        if (cur != null) {
            cur.close();
        }
    }

    @Override
    public void onLoadStarted() {
        // The chats page keeps showing the conversations it has until the new ones arrive.
    }

    /**
     * Called by a page fragment as it creates its view: the action bar names the current page.
     */
    public void onFragmentViewCreated(String tag) {
        updateTitle();
    }

    /**
     * Called by a page fragment as it is shown.
     */
    public void onFragmentShown(String tag) {
        updateTitle();
    }

    /**
     * The action bar shows the name of the current page.
     */
    private void updateTitle() {
        if (getSupportActionBar() != null && viewPager != null) {
            // getCurrentItem() must stay below PAGE_TITLES.length, which getCount() guarantees.
            getSupportActionBar().setTitle(PAGE_TITLES[viewPager.getCurrentItem()]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dal_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_account) {
            startActivity(new Intent(this, AccountActivity.class));
        } else if (id == R.id.action_rates) {
            startActivity(new Intent(this, RatesActivity.class));
        } else if (id == R.id.action_sticker_store) {
            startActivity(new Intent(this, StickerGalleryActivity.class));
        } else if (id == R.id.action_promotions) {
            startActivity(new Intent(this, PromotionsActivity.class));
        } else if (id == R.id.action_referrals) {
            startActivity(new Intent(this, ReferralsActivity.class));
        } else if (id == R.id.action_earn_credits) {
            startActivity(new Intent(this, EarnCreditsVer3Activity.class));
        } else if (id == R.id.action_check_in) {
            startActivity(new Intent(this, CheckInActivity.class));
        } else if (id == R.id.action_incentives) {
            startActivity(new Intent(this, IncentivesActivity.class));
        } else if (id == R.id.action_settings) {
            SettingsPreferences.openSettingsActivity(this, false);
        } else if (id == R.id.action_website) {
            startActivity(new Intent(this, WebsiteActivity.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            // Unknown items go to CallbackActivity.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_CONTACTS:
                    return new ContactsFragment();
                case PAGE_CHATS:
                    return new MsgThreadsFragment();
                case PAGE_KEYPAD:
                    return new KeypadFragment();
                // Covers PAGE_CALL_LOG; any other position also gets the call log.
                default:
                    return new CallLogFragment();
            }
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGE_TITLES[position]);
        }
    }

    /**
     * The call log page: the calls CallHistoryService fetches (it is started on every resume and
     * broadcasts ACTION_CALL_HISTORY_UPDATED), by date. A call opens its details.
     */
    public static class CallLogFragment extends Fragment implements AdapterView.OnItemClickListener {

        private CallLogAdapter adapter;
        private ArrayList<DalCallDetails> calls;
        private View emptyView;

        private final BroadcastReceiver historyReceiver = new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(Context context, Intent intent) {
                // Anything but a List is ignored; the copy is an ArrayList so it can be saved in
                // onSaveInstanceState().
                Object history = intent.getSerializableExtra("call_history");
                if (history instanceof List) {
                    calls = new ArrayList<>((List<DalCallDetails>) history);
                    showCalls();
                }
            }
        };

        @Override
        @SuppressWarnings("unchecked")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // The last list shows at once after recreation, before the service answers again.
                calls = (ArrayList<DalCallDetails>) savedInstanceState.getSerializable("calls");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without a container the fragment has no view, and showCalls() stays a no-op.
            if (container == null) {
                return null;
            }
            if (getActivity() instanceof DalMainActivity) {
                ((DalMainActivity) getActivity()).onFragmentViewCreated(getTag());
            }
            View view = inflater.inflate(R.layout.dal_main_call_log_page, container, false);
            ListView listView = view.findViewById(R.id.callLogListView);
            emptyView = view.findViewById(R.id.noCallsTextView);
            // calls may still be null here; showCalls() then shows the empty view.
            adapter = new CallLogAdapter(getActivity(), calls);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            showCalls();
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            IntentFilter filter = new IntentFilter("com.ixvaza.android.ACTION_CALL_HISTORY_UPDATED");
            getActivity().registerReceiver(historyReceiver, filter);
            // The receiver is registered before the service starts, so its broadcast cannot arrive
            // unheard.
            ServiceLauncher.startServiceSafely(getActivity(), new Intent(getActivity(), CallHistoryService.class));
        }

        @Override
        public void onPause() {
            getActivity().unregisterReceiver(historyReceiver);
            super.onPause();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // A null list is not saved and comes back as null.
            if (calls != null) {
                outState.putSerializable("calls", calls);
            }
        }

        private void showCalls() {
            // A broadcast may arrive before the view exists; the list is kept and shown in
            // onCreateView().
            if (adapter == null) {
                return;
            }
            adapter.setCalls(calls);
            emptyView.setVisibility(calls == null || calls.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object row = adapter.getItem(position);
            // Only call rows open details; other rows do nothing.
            if (row instanceof CallLogAdapter.CallLogRow) {
                Intent intent = new Intent(getActivity(), CallDetailsActivity.class);
                intent.putExtra("dal_call_details", ((CallLogAdapter.CallLogRow) row).getCallDetails());
                intent.putExtra("parent_class_name", getActivity().getClass().getName());
                startActivity(intent);
            }
        }
    }
}
