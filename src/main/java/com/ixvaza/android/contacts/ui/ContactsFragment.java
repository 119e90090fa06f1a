/*
 * Shows one of three contact lists (Dal, device or favourites) in a single ListView, chosen with a
 * radio group, and swaps in an info area for loading, empty or permission states. onCreate picks
 * the tab from saved state or shared preferences, onCreateView builds the views, onActivityCreated
 * checks the tab and creates the receivers, and onStart starts any missing loads, renders the tab
 * and registers the receivers. Dal contacts and favourites load through a headless fragment that
 * ends in reloadDalContacts, and device contacts load through DevContactsLoadHandler. While a load
 * runs, the loadingDev and loadingDalFav flags make empty tabs show a spinner. Each tab's scroll
 * state is kept per radio id, and the chosen tab is written to preferences in onDestroy.
 */
package com.ixvaza.android.contacts.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.ViewCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.Contact;
import com.ixvaza.android.contacts.DalContacts;
import com.ixvaza.android.contacts.DeviceContact;
import com.ixvaza.android.contacts.DeviceContactsManager;
import com.ixvaza.android.contacts.FavouritesManager;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.util.AppConfig;
import com.ixvaza.android.util.PermissionUtil;
import com.ixvaza.android.xmpp.XmppManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactsFragment extends Fragment
        implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Handler passed to DeviceContactsManager.loadContacts; its message marks device loading as
     * done and refreshes the screen. The fragment is held weakly, so a queued message does not
     * keep it in memory. The no-argument constructor binds to the looper of the thread that
     * creates it.
     */
    public static class DevContactsLoadHandler extends Handler {

        private WeakReference<ContactsFragment> fragmentRef;

        public DevContactsLoadHandler(ContactsFragment fragment) {
            super();

            this.fragmentRef = new WeakReference<ContactsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsFragment fragment = fragmentRef.get();

            if (DalApplication.DEBUG) {
                String message = Thread.currentThread() + " message handler for DevContactsLoadedHandler - fragment: " + fragment + " FragmentViewDestroyed: " + (fragment == null ? true : fragment.fragmentViewDestroyed);
            }

            // The flag is cleared even when the view is gone, so a later render does not show a
            // spinner for a load that has finished.
            if (fragment != null) {
                fragment.loadingDev = false;

                if (!fragment.fragmentViewDestroyed) {
                    int curCheckedId = fragment.typeRadioGroup.getCheckedRadioButtonId();

                    // The Dal tab does not use device contacts, but the device and favourites tabs
                    // do, so only those are re-rendered.
                    if (curCheckedId != R.id.dalContactsRadioButton) {
                        fragment.selectContactType(curCheckedId);
                    }
                }
            }
        }
    }

    public static final String TAG = ContactsFragment.class.getSimpleName();

    /**
     * View id of the radio button whose list is shown; 0 until onCreate resolves it from saved
     * state or preferences.
     */
    private int activeRadioId;
    private RadioGroup typeRadioGroup;
    private ViewGroup infoContainer;
    private ListView contactsListView;
    /**
     * List scroll state per radio id, saved when leaving a tab and restored on return; it also
     * goes into the instance state bundle.
     */
    private Map<Integer, Parcelable> listViewStates;
    /**
     * Set in onDestroyView and cleared in onCreateView; the load handler checks it before touching
     * views.
     */
    private boolean fragmentViewDestroyed;

    /**
     * True while device contacts load; empty device or favourites lists then show a spinner
     * instead of a message.
     */
    private boolean loadingDev;
    /**
     * True while the headless fragment loads Dal contacts and favourites; it also holds back the
     * XMPP connect in onStart.
     */
    private boolean loadingDalFav;

    private BroadcastReceiver dalContactsUpdatedReceiver;

    private BroadcastReceiver selectContactReceiver;
    private BroadcastReceiver favouritesUpdatedReceiver;

    /**
     * Connects only when the session has an account; with no signed-in account nothing happens.
     */
    private void connectXmpp() {
        DalAccount dalAccount = DalSessionManager.getInstance(getActivity()).getAccount();

        if (dalAccount != null) {
            XmppManager xmppMgr = XmppManager.getInstance(getActivity());

            xmppMgr.connect(dalAccount, true);
        }
    }

    private void createReceivers() {
        // Refreshes only when the Dal tab is shown; other tabs pick up the new data when they are
        // next selected.
        dalContactsUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }

                int curCheckedId = typeRadioGroup.getCheckedRadioButtonId();

                if (curCheckedId == R.id.dalContactsRadioButton) {
                    selectContactType(curCheckedId);
                }
            }
        };

        // Scrolls the list to the contact whose getId equals the "contact_id" extra, comparing
        // each Contact row in list order.
        selectContactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }

                String contactId = (String) intent.getSerializableExtra("contact_id");
                int position = 0;

                for (int i = 0; i < contactsListView.getCount(); i++) {
                    Object o = contactsListView.getItemAtPosition(i);

                    if (o instanceof Contact) {
                        Contact c = (Contact) o;

                        if (contactId.equals(c.getId())) {
                            position = i;
                            break;
                        }
                    }
                }

                // When no row matches, position stays 0, so the list jumps to the top.
                contactsListView.setSelection(position);
            }
        };

        // Refreshes only when the favourites tab is shown.
        favouritesUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }

                int curCheckedId = typeRadioGroup.getCheckedRadioButtonId();

                if (curCheckedId == R.id.favContactsRadioButton) {
                    selectContactType(curCheckedId);
                }
            }
        };
    }

    /**
     * Decides between the list and the info area. A null or empty list clears the info area first
     * so old views don't pile up. It then adds a spinner while loading, the permission prompt when
     * the message id is the device one and READ_CONTACTS is missing, or else the given message. A
     * non-empty list is handed to the adapter.
     */
    @SuppressWarnings("unchecked")
    private void displayContacts(List<? extends Contact> contacts, int noContactsMessageId, boolean isLoading) {
        if (DalApplication.DEBUG) {
            String message = "displayContacts() - contacts: " + (contacts == null ? contacts : contacts.size());
        }

        if (contacts == null || contacts.size() == 0) {
            infoContainer.removeAllViews();

            if (isLoading) {
                ProgressBar progressBar = new ProgressBar(getActivity());

                progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                progressBar.setIndeterminate(true);

                infoContainer.addView(progressBar);
            } else if (noContactsMessageId == R.string.no_dev_contacts && !PermissionUtil.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
                if (DalApplication.DEBUG) {
                    String message = "displayContacts() - shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS): " + shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                }

                // Inflating with infoContainer as root attaches the layout and returns
                // infoContainer, so the button lookup searches inside it.
                View view = getActivity().getLayoutInflater().inflate(R.layout.contacts_permission, infoContainer);

                Button buttonOk = view.findViewById(R.id.okButton);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 2 is matched in onRequestPermissionsResult to resume loading once granted.
                        requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 2);
                    }
                });
            } else {
                TextView tv = new TextView(getActivity());

                tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setText(noContactsMessageId);

                infoContainer.addView(tv);
            }

            infoContainer.setVisibility(View.VISIBLE);
            contactsListView.setVisibility(View.GONE);
        } else {
            infoContainer.setVisibility(View.GONE);
            contactsListView.setVisibility(View.VISIBLE);

            ContactListAdapter adapter = (ContactListAdapter) contactsListView.getAdapter();

            if (adapter != null) {
                // The unchecked cast only widens the element type; the adapter reads the contacts
                // as Contact.
                adapter.setContacts((List<Contact>) contacts);
            }
        }
    }

    /**
     * Builds a sorted list from the values of the cached Dal contacts. With no cache the list
     * stays null, so the tab shows a spinner while loadingDalFav is set, or the no-contacts
     * message otherwise.
     */
    private void loadDalContacts() {
        List<Contact> dalContactList = null;
        DalContacts dalContacts = ContactManager.getInstance(getActivity()).getCachedContacts();

        if (dalContacts != null) {
            Map dalContactMap = dalContacts.getAll();

            dalContactList = new ArrayList<Contact>(dalContactMap.values());

            sortContacts(dalContactList);
        }

        displayContacts(dalContactList, R.string.no_dal_contacts, loadingDalFav);
    }

    /**
     * Passes the device manager's list through unsorted; null means it has not loaded yet.
     */
    private void loadDevContacts() {
        List<DeviceContact> devContacts = DeviceContactsManager.getInstance(getActivity()).getContacts();

        displayContacts(devContacts, R.string.no_dev_contacts, loadingDev);
    }

    /**
     * Favourites are built from both device and Dal contacts, and only once FavouritesManager
     * reports it is loaded; until then the list is null. The spinner shows while either load runs;
     * the non-short-circuit OR just combines the two flags.
     */
    @SuppressWarnings("unchecked")
    private void loadFavContacts() {
        List<Contact> favContacts = null;
        List<DeviceContact> devContacts = DeviceContactsManager.getInstance(getActivity()).getContacts();
        DalContacts dalContacts = ContactManager.getInstance(getActivity()).getCachedContacts();

        if (FavouritesManager.isLoaded()) {
            favContacts = FavouritesManager.getInstance(getActivity()).getFavourites(devContacts, dalContacts);

            if (favContacts != null) {
                sortContacts(favContacts);
            }
        }

        displayContacts(favContacts, R.string.no_fav_contacts, loadingDalFav | loadingDev);
    }

    /**
     * Registers the three receivers under their action strings; each registration must be matched
     * by unregisterReceivers in onStop.
     */
    private void registerReceivers() {
        IntentFilter dalFilter = new IntentFilter();

        dalFilter.addAction("com.ixvaza.android.ACTION_DAL_CONTACTS_UPDATED");

        getActivity().registerReceiver(dalContactsUpdatedReceiver, dalFilter);

        IntentFilter selectContactFilter = new IntentFilter();

        selectContactFilter.addAction("com.ixvaza.android.ACTION_SELECT_CONTACT");

        getActivity().registerReceiver(selectContactReceiver, selectContactFilter);

        IntentFilter favouritesFilter = new IntentFilter();

        favouritesFilter.addAction("com.ixvaza.android.ACTION_FAVOURITES_UPDATED");

        getActivity().registerReceiver(favouritesUpdatedReceiver, favouritesFilter);
    }

    /**
     * Sorts in place by screen name ignoring case in the default locale. For example, "Bob" and
     * "alice" become "bob" and "alice", so alice comes first, whereas a plain compareTo would put
     * "Bob" first because capitals sort before lower case. SectionedContactsAdapter depends on
     * this order to get one header per letter.
     */
    private void sortContacts(List<Contact> dalContactList) {
        Collections.sort(dalContactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                String sn1 = o1.getScreenName();
                String sn2 = o2.getScreenName();

                sn1 = sn1.toLowerCase(Locale.getDefault());
                sn2 = sn2.toLowerCase(Locale.getDefault());

                return sn1.compareTo(sn2);
            }
        });
    }

    /**
     * Starts any load that is still missing. Dal contacts and favourites load through a headless
     * fragment found by tag, so a fragment that is already running, for example after recreation,
     * is not added twice. In that case loadingDalFav is not set here and keeps its restored value.
     * Device contacts load whenever the manager still has none, and the result is reported to a
     * new handler.
     */
    private void ensureLoaded() {
        if (ContactManager.getInstance(getActivity()).getCachedContacts() == null || !FavouritesManager.isLoaded()) {
            FragmentManager fm =  getActivity().getSupportFragmentManager();
            // Headless fragment that loads the Dal contacts and favourites
            DalFavLoadFragment loadFavFragment = (DalFavLoadFragment) fm.findFragmentByTag("load_dal_fav_task_fragment");

            if (loadFavFragment == null) {
                loadFavFragment = new DalFavLoadFragment();

                FragmentTransaction ft = fm.beginTransaction();

                ft.add(loadFavFragment, "load_dal_fav_task_fragment");
                ft.commit();

                loadingDalFav = true;
            }
        }

        if (DeviceContactsManager.getInstance(getActivity()).getContacts() == null) {
            DevContactsLoadHandler loadedHandler = new DevContactsLoadHandler(this);
            // Set before the load starts, so the render that follows shows a spinner.
            loadingDev = true;

            DeviceContactsManager.getInstance(getActivity()).loadContacts(loadedHandler);
        }
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(dalContactsUpdatedReceiver);
        getActivity().unregisterReceiver(selectContactReceiver);
        getActivity().unregisterReceiver(favouritesUpdatedReceiver);
    }

    /**
     * Saves the list state under the old tab id before the data changes, then loads the new tab
     * and restores that tab's saved state. Calling it with the current id refreshes the data and
     * keeps the scroll position. The options menu is rebuilt only on a real tab change, because
     * onCreateOptionsMenu depends on the checked tab.
     */
    private void selectContactType(int newCheckedId) {
        listViewStates.put(activeRadioId, contactsListView.onSaveInstanceState());

        if (newCheckedId == R.id.dalContactsRadioButton) {
            loadDalContacts();
        } else if (newCheckedId == R.id.devContactsRadioButton) {
            loadDevContacts();
        } else if (newCheckedId == R.id.favContactsRadioButton) {
            loadFavContacts();
        }

        Parcelable ps = listViewStates.get(newCheckedId);

        if (ps != null) {
            contactsListView.onRestoreInstanceState(ps);
        }

        if (newCheckedId != activeRadioId) {
            getActivity().supportInvalidateOptionsMenu();
        }

        activeRadioId = newCheckedId;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles request code 2 from the permission prompt's button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (DalApplication.DEBUG) {
            String message = "onRequestPermissionsResult() - requestCode: " + requestCode + ", permissions: " + Arrays.toString(permissions) + ", grantResults: " + Arrays.toString(grantResults);
        }

        switch (requestCode) {
            case 2:
                // The result can arrive after the fragment has been detached, when there is no
                // activity left to use.
                if (getActivity() == null) {
                    return;
                }

                if (PermissionUtil.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    // On grant, the device load is started and the current tab is re-rendered,
                    // which replaces the prompt with a spinner.
                    ensureLoaded();
                    selectContactType(activeRadioId);
                } else {
                    // After a denial, shouldShowRequestPermissionRationale returning false means
                    // the system will not ask again, so the user is pointed to the settings
                    // instead.
                    boolean mustUseSettings = !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);

                    if (mustUseSettings) {
                        PermissionUtil.showPermissionSnackbar(getActivity(), R.string.contacts_permission_denied_use_settings, 8000);
                    }
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter cast relies on every adapter set in onCreateView implementing
        // ContactListAdapter.
        ContactListAdapter adapter = (ContactListAdapter) contactsListView.getAdapter();

        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so tab scroll positions and loading flags survive recreation; restored in onCreate.
        outState.putSerializable("listViewStates", (Serializable)listViewStates);
        outState.putInt("activeRadioId", activeRadioId);
        outState.putBoolean("isLoadingDev", loadingDev);
        outState.putBoolean("isLoadingDalFav", loadingDalFav);

        super.onSaveInstanceState(outState);
    }

    /**
     * ensureLoaded runs first so the loading flags are set before selectContactType renders the
     * tab. While Dal contacts and favourites are loading, connecting is left to reloadDalContacts.
     */
    @Override
    public void onStart() {
        super.onStart();

        ensureLoaded();

        selectContactType(activeRadioId);

        if (!loadingDalFav) {
            connectXmpp();
        }

        registerReceivers();
    }

    @Override
    public void onStop() {
        // Must mirror onStart's registerReceivers, since unregistering an unregistered receiver throws.
        unregisterReceivers();

        super.onStop();
    }

    /**
     * Called once the Dal and favourites load is done. It removes the headless fragment so a later
     * ensureLoaded can add a new one instead of finding this one by tag. It then clears the flag,
     * re-renders any tab except the device tab (which does not use Dal data), and connects XMPP.
     */
    public void reloadDalContacts() {
        FragmentManager fm =  getActivity().getSupportFragmentManager();
        DalFavLoadFragment loadFavFragment = (DalFavLoadFragment) fm.findFragmentByTag("load_dal_fav_task_fragment");

        if (loadFavFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();

            ft.remove(loadFavFragment);
            // The contacts can arrive after the user has left the main screen and its state is saved.
            ft.commitAllowingStateLoss();
        }

        loadingDalFav = false;

        int curCheckedId = typeRadioGroup.getCheckedRadioButtonId();

        if (curCheckedId != R.id.devContactsRadioButton) {
            selectContactType(curCheckedId);
        }

        connectXmpp();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (DalApplication.DEBUG) {
            String message = "onActivityCreated()" + (savedInstanceState == null ? "" : " with saved instance state");
        }

        // Checked before the listener is set, so restoring the tab does not trigger a load here;
        // onStart loads it.
        typeRadioGroup.check(activeRadioId);
        typeRadioGroup.setOnCheckedChangeListener(this);

        createReceivers();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Saved state wins over preferences. activeRadioId is still 0 only when there was no saved
     * state, and then the stored tab type is read.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DalApplication.DEBUG) {
            String message = "onCreate()" + (savedInstanceState == null ? "" : " with saved instance state");
        }

        if (savedInstanceState != null) {
            activeRadioId = savedInstanceState.getInt("activeRadioId", 0);
            listViewStates = (Map<Integer, Parcelable>) savedInstanceState.getSerializable("listViewStates");
            loadingDev = savedInstanceState.getBoolean("isLoadingDev", false);
            loadingDalFav = savedInstanceState.getBoolean("isLoadingDalFav", false);
        }

        if(listViewStates == null) {
            listViewStates = new HashMap<Integer, Parcelable>();
        }

        if (activeRadioId == 0) {
            // Stored as 0 = device, 1 = Dal, 2 = favourites
            int checkedRadioId = getActivity().getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).getInt("displayed_contact_type_pref_key", 1);

            // Stored 0 maps to device and 2 to favourites. Any other value maps to Dal, including
            // the default 1 and unknown codes such as 5. The position of default among the cases
            // does not change which case matches.
            switch (checkedRadioId) {
                case 0:
                    activeRadioId = R.id.devContactsRadioButton;

                    break;

                default:
                    activeRadioId = R.id.dalContactsRadioButton;

                    break;

                case 2:
                    activeRadioId = R.id.favContactsRadioButton;

                    break;
            }
        }

        // Needed for onCreateOptionsMenu to be called; the menu content depends on the checked
        // tab.
        setHasOptionsMenu(true);
    }

    /**
     * The add-contact action appears only on the Dal tab.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (typeRadioGroup.getCheckedRadioButtonId() == R.id.dalContactsRadioButton) {
            inflater.inflate(R.menu.contacts_fragment_actions, menu);
        }
    }

    /**
     * ensureLoaded runs again on each tab change, so a load that was missing, for example after
     * the permission was granted, is started before the tab renders.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (DalApplication.DEBUG) {
            String message = "onCheckedChanged() - checkedId: " + checkedId;
        }

        ensureLoaded();

        selectContactType(checkedId);
    }

    /**
     * Items that are not ListRow rows are ignored. Section headers (view type 2) are also skipped,
     * so only contact rows open.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        if (DalApplication.DEBUG) {
            String message = "onItemClick() - position: " + position;
        }

        if (DalApplication.DEBUG) {
            String message = "onItemClick() - id: " + id;
        }

        if (!(parent.getItemAtPosition(position) instanceof SectionedContactsAdapter.ListRow)) {
            return;
        }

        SectionedContactsAdapter.ListRow row = (SectionedContactsAdapter.ListRow) parent.getItemAtPosition(position);

        if (DalApplication.DEBUG) {
            String message = "onItemClick() - row: " + row;
        }

        // 2 is the section header view type
        if (row.getViewType() != 2 && row instanceof Contact) {
            Contact contact = (Contact) row;

            contact.openContact(getActivity());
        }
    }

    /**
     * Shows the contact's options; returning true consumes the long press even for headers and
     * other rows.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        if (DalApplication.DEBUG) {
            String message = "onItemLongClick() - position: " + position;
        }

        if (DalApplication.DEBUG) {
            String message = "onItemLongClick() - id: " + id;
        }

        if (!(parent.getItemAtPosition(position) instanceof SectionedContactsAdapter.ListRow)) {
            return true;
        }

        SectionedContactsAdapter.ListRow row = (SectionedContactsAdapter.ListRow) parent.getItemAtPosition(position);

        if (DalApplication.DEBUG) {
            String message = "onItemLongClick() - row: " + row;
        }

        if (row.getViewType() != 2 && row instanceof Contact) {
            Contact contact = (Contact) row;

            contact.showOptions(getActivity());
        }

        return true;
    }

    /**
     * A null container means there is nowhere to attach, so no view is built; the flag is still
     * reset first. The adapter type is chosen by AppConfig and starts with no contacts until the
     * first selectContactType. Nested scrolling lets the list work inside a scrolling parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DalApplication.DEBUG) {
            String message = "onCreateView()" + (savedInstanceState == null ? "" : " with saved instance state");
        }

        fragmentViewDestroyed = false;

        if (container == null) {
            return null;
        }

        if (getActivity() instanceof DalMainActivity) {
            ((DalMainActivity)getActivity()).onFragmentViewCreated(getTag());
        }

        BaseAdapter adapter;

        if (AppConfig.useSectionedContactList) {
            adapter = new SectionedContactsAdapter(getActivity(), null);
        } else {
            adapter = LegacyContactsAdapterFactory.create(getActivity(), null);
        }

        View v = inflater.inflate(R.layout.contacts_fragment, container, false);

        typeRadioGroup = (RadioGroup) v.findViewById(R.id.contactsRadioGroup);
        infoContainer = (ViewGroup) v.findViewById(R.id.infoLayout);

        contactsListView = (ListView) v.findViewById(R.id.contactsListView);

        contactsListView.setFastScrollEnabled(true);

        contactsListView.setOnItemClickListener(this);
        contactsListView.setOnItemLongClickListener(this);
        contactsListView.setAdapter(adapter);

        ViewCompat.setNestedScrollingEnabled(contactsListView, true);

        return v;
    }

    /**
     * Maps the shown tab to the stored code (0 device, 1 Dal, 2 favourites), falling back to 1
     * when the id matches none of them. onCreate reads the code back the next time the fragment
     * starts with no saved state. apply writes the value in the background.
     */
    @Override
    public void onDestroy() {
        int savedCheckedRadioId = 1;

        if (activeRadioId == R.id.devContactsRadioButton) {
            savedCheckedRadioId = 0;
        } else if (activeRadioId == R.id.dalContactsRadioButton) {
            savedCheckedRadioId = 1;
        } else if (activeRadioId == R.id.favContactsRadioButton) {
            savedCheckedRadioId = 2;
        }

        SharedPreferences preferences = getActivity().getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();

        prefEditor.putInt("displayed_contact_type_pref_key", savedCheckedRadioId);

        prefEditor.apply();

        super.onDestroy();
    }

    /**
     * The flag is set first so a device-load message arriving afterwards skips the view work.
     */
    @Override
    public void onDestroyView() {
        fragmentViewDestroyed = true;

        ContactListAdapter adapter = (ContactListAdapter) contactsListView.getAdapter();

        if (adapter != null) {
            adapter.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Opens the add-contact dialog and returns true to mark the item handled; other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_dal_contact:
                FragmentManager fm =  getActivity().getSupportFragmentManager();
                AddDalContactDialogFragment acDialogFragment = new AddDalContactDialogFragment();
                acDialogFragment.show(fm, "add_dal_contact_dialog_fragment");

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
