package com.ixvaza.android.contacts.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.rooms.CreateRoomTaskFragment;
import com.ixvaza.android.chat.rooms.RoomInfoChangeActivity;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContacts;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.SectionedListAdapter;
import com.ixvaza.android.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists DAL user contacts in sections by first letter, opens a chat on tap, and can create a group
 * room through two chained activities.
 */
public class SelectContactActivity extends CallbackActivity implements DalFavLoadFragment.FavLoadListener, AdapterView.OnItemClickListener, CreateRoomTaskFragment.CreateRoomCallbacks
{
	private static final String TAG = SelectContactActivity.class.getSimpleName();
	
	private static final int REQUEST_SELECT_PEERS = 4040;
	private static final int REQUEST_CHANGE_ROOM_INFO = 5050;
		
	private ListView contactsListView;
	private BroadcastReceiver contactsUpdateReceiver;
	
	// Retained fragment.
	private DalFavLoadFragment favLoaderFragment;
	
	/** Creates an XmppManager instance and begins connecting to the XMPP server. */
	private void connectXmpp()
	{
        // Retrieve the user's account object.
        DalAccount account = DalSessionManager.getInstance(this).getAccount();
        if (account != null)
        {
            XmppManager.getInstance(this).connect(account, true);
        }
	}
	
	/**
	 * Rebuilds the sections in place when an adapter already exists, so the ListView keeps its
	 * adapter and only needs a notifyDataSetChanged().
	 */
	private synchronized void displayPeerContacts(DalContacts contacts)
	{
		long startTime = System.currentTimeMillis();
		
		TextView noPeerContactsTextView = (TextView)findViewById(R.id.noPeerContactsTextView);
		
		int displayCount = 0;
		if (contacts != null)
		{
			SectionedListAdapter sectionedListAdapter;
			
			// An empty or null contact set leaves the old adapter untouched; only the label and
			// visibility below change.
			if (contacts.size() != 0)
			{
		        // Get the current associated contacts adapter. A new one will be created if none is found.
		        sectionedListAdapter = (SectionedListAdapter)contactsListView.getAdapter();
		        if (sectionedListAdapter == null)
		        {
		        	sectionedListAdapter = new SectionedListAdapter(this);
		        }
		        else
		        {
		        	// Remove all sections so that we can put new ones.
		        	sectionedListAdapter.clearSections();
		        }
		        
		        // The previously processed section (must be empty string at first).
				String prevSection = "";
				// Being null also marks the first displayed contact, which always opens a section,
				// even when that section is "".
				ContactsAdapter adapter = null; // The adapter of the current section.
				
				Map<String, DalContact> contactList = contacts.getAll();
				// Create a new list of the contacts so that we can sort them.
				List<DalContact> sortedList = new ArrayList<>(contactList.values());
				sortContactsByName(sortedList);
				
				for (DalContact c : sortedList)
				{
					// Display regular user ID's. Exclude any other type of entity.
					if (c.isUserId())
					{
						String screenName = c.getScreenName();
						
						// A contact with no screen name joins the previous section instead of
						// opening its own.
						String currentSection = prevSection;
						if (screenName != null && screenName.length() > 0)
						{
							// The section letter uses the same default locale as the sort, so
							// contacts in one run share a header.
							currentSection = screenName.substring(0, 1).toUpperCase(Locale.getDefault());
						}
						
						// If, for example, the character "R" is not the same as "Q" then we create a new section. Add the current character
						// to be our new current section if the current and previous sections do not match.
						// The conditional variable should be "true" if this is the first time here. This will create a section with the first letter.
						if (!currentSection.equals(prevSection) || adapter == null)
						{
							// Create a new contact section.
							adapter = new ContactsAdapter(this, new ArrayList<DalContact>());
							sectionedListAdapter.addSection(currentSection, adapter);
							
							// Update the current section for the next iteration.
							prevSection = currentSection;
						}
						
						// Add this contact to the current contact section adapter.
						adapter.addContact(c);
						
						// Count the number of displayed contacts.
						++displayCount;
					}
				}
						
				// Set the list adapter only if we have at least one contact to display.
				if (sectionedListAdapter.getCount() == 0)
				{
					contactsListView.setAdapter(null);
				}
				else
				{
					// If this is the first time updating the adapter then we set the adapter. If not,
				    // you need to call {@link #notifyDataSetChanged()}.
					if (contactsListView.getAdapter() == null)
					{
						contactsListView.setAdapter(sectionedListAdapter);
					}
					else
					{
						// Let the {@link ListView} know we changed the data under it!
						sectionedListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		// Based on displayed user IDs, not the raw set size. A set holding only non-user entities
		// still shows the "no contact" label.
		if (displayCount == 0)
		{
			// Show the "no contact" label.
			noPeerContactsTextView.setVisibility(View.VISIBLE);
			contactsListView.setVisibility(View.GONE);
		}
		else
		{
			// Hide the "no contact" label.
			noPeerContactsTextView.setVisibility(View.GONE);
			contactsListView.setVisibility(View.VISIBLE);
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "displayPeerContacts() time: " + (System.currentTimeMillis()-startTime);
		}
	}
	
	private void sortContactsByName(List<DalContact> contacts)
	{
		// The sort needs a non-null screen name on every contact. The section code above tolerates
		// null but this comparator does not.
		Collections.sort(contacts, new Comparator<DalContact>()
		{
			@Override
			public int compare(DalContact c1, DalContact c2)
			{
				String name1 = c1.getScreenName();
				String name2 = c2.getScreenName();
				// Ignore case.
				return name1.toLowerCase(Locale.getDefault()).compareTo(name2.toLowerCase(Locale.getDefault()));
			}
		});
	}

	@Override
	public void onCreateRoomTaskCancelled()
	{
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (DalApplication.DEBUG)
		{
		    String text = "onActivityResult() data intent: " + data + ", resultCode: " + resultCode;
		}
		
		if (resultCode == RESULT_OK)
		{
			// Step one of group creation: peers were chosen. Those peers are passed on to the name
			// screen, which sends them back.
			if (requestCode == REQUEST_SELECT_PEERS)
			{
				Intent changeNameIntent = new Intent(this, RoomInfoChangeActivity.class);
				// Make sure the "up" button can work.
				changeNameIntent.putExtra("parent_class_name", getClass().getName());
				changeNameIntent.putExtra("activity_title", getString(R.string.group_name));
				changeNameIntent.putExtra("hints", getString(R.string.enter_group_name));
				changeNameIntent.putExtra("max_length", 25);
				changeNameIntent.putExtra("selected_peer_contacts", data.getSerializableExtra("selected_peer_contacts"));
				startActivityForResult(changeNameIntent, REQUEST_CHANGE_ROOM_INFO);
			}
			else if (requestCode == REQUEST_CHANGE_ROOM_INFO)
			{
				// Step two: the peer set comes back from the name screen and the room name is read
				// from "room_info". The room password is empty.
				HashSet<DalContact> peerContactSet = (HashSet<DalContact>)data.getSerializableExtra("selected_peer_contacts");
				
				if (DalApplication.DEBUG)
				{
					String text = "Selected peer contacts:\n" + peerContactSet;
				}
				
				ArrayList<String> remoteUserList = new ArrayList<>(peerContactSet.size());
				for (DalContact contact : peerContactSet)
				{
					remoteUserList.add(contact.getId());
				}
				
				String roomName = data.getStringExtra("room_info");
				String roomPassword = "";
				
				androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
				CreateRoomTaskFragment createRoomTaskFragment = (CreateRoomTaskFragment) fragmentManager.findFragmentByTag("create-room-task");
				// Attach a new fragment if there is no previous one or if the previous one has finished.
				if (createRoomTaskFragment == null || createRoomTaskFragment.isFinished())
				{
					createRoomTaskFragment = CreateRoomTaskFragment.newInstance(roomName, roomPassword, remoteUserList);
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.add(createRoomTaskFragment, "create-room-task");
					ft.commit();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_contact_activity);

		// Replace App Bar with Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Add software back button.
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.select_contact);
		
		final Button newGroupButton = (Button)findViewById(R.id.newGroupButton);
		newGroupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Select contacts for new group creation.
				Intent addContactIntent = new Intent(SelectContactActivity.this, SelectPeersActivity.class); 
				// Make sure the "up" button can work.
				addContactIntent.putExtra("parent_class_name", SelectContactActivity.this.getClass().getName());
				SelectContactActivity.this.startActivityForResult(addContactIntent, REQUEST_SELECT_PEERS);
			}
		});
		// The "new group" button is hidden by default.
		newGroupButton.setVisibility(View.GONE);
		// Display the "new group" button when the toolbar is long-pressed.
		toolbar.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				newGroupButton.setVisibility(View.VISIBLE);
				return true;
			}
		});
		
		contactsListView = (ListView)findViewById(R.id.contactsListView);
		// Open a chat when a contact is clicked.
		contactsListView.setOnItemClickListener(this);

        // Registration happens in onStart and removal in onStop, so updates are only applied while
        // the activity is visible.
        contactsUpdateReceiver = new BroadcastReceiver()
        {
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {
		        if (DalApplication.DEBUG)
		        {
		            String tag = TAG;
		            String text = Thread.currentThread() + " intent action: " + intent.getAction();
		        }
		        
		        DalContacts newContactList = (DalContacts)intent.getSerializableExtra("contacts");
		        
		        // Update the view with the new list of contacts.
				displayPeerContacts(newContactList);
		    }
        };
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		DalContact contact = (DalContact) parent.getItemAtPosition(position);
		// A tap opens a chat only for user IDs, and this screen is then closed.
		if (contact.isUserId())
		{
			Intent intent = new Intent(this, DalChatActivity.class); 
			intent.putExtra("remote_entity", contact.getId());
			startActivity(intent);
			
			finish();
		}
	}
	
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
        IntentFilter intentFilter = new IntentFilter();
        
        // Register the receiver to receive contact list updates.
        intentFilter.addAction("com.ixvaza.android.ACTION_DAL_CONTACTS_UPDATED");
        // From Android 13 (TIRAMISU) an export flag is required, and RECEIVER_NOT_EXPORTED keeps
        // the receiver private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(contactsUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(contactsUpdateReceiver, intentFilter);
        }
        
    	ContactManager manager = ContactManager.getInstance(this);
    	
        // Load contacts only if there are no cached ones.
        DalContacts cacheContactList = manager.getCachedContacts();
        // A cached list is shown at once. Otherwise a retained fragment loads the list and calls
        // onLoadDalFavFinished, reusing a fragment that survived a configuration change.
        if (cacheContactList != null)
        {
        	// Update the view with the current list of contacts.
			displayPeerContacts(cacheContactList);
			
			// Connect to the XMPP server if all contacts have been loaded.
			connectXmpp();
        }
        else
        {
        	// Do we have a "retained" fragment that stores task state on configuration changes?
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            favLoaderFragment = (DalFavLoadFragment)fragmentManager.findFragmentByTag("load_dal_fav_task_fragment");
              
            if (favLoaderFragment == null)
            {
                // Create a fragment that will manage the task.
                favLoaderFragment = new DalFavLoadFragment();

                // Add the fragment to the activity so that it can send events back to it.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(favLoaderFragment, "load_dal_fav_task_fragment");
                ft.commit();
            }
        }
        
    }
    
    @Override
    protected void onStop()
    {
    	unregisterReceiver(contactsUpdateReceiver);
    	
    	super.onStop();
    }
	
	@Override
	public void onLoadDalFavProgressUpdate(int result)
	{
		if (DalApplication.DEBUG)
        {
            String text = "onLoadDalFavProgressUpdate(" + result + ")";
        }
	}
	
	@Override
	public void onLoadDalFavFinished(DalContacts contacts)
	{
		// Show the results to the user.
		displayPeerContacts(contacts);
		
		// Connect to the XMPP server if all contacts have been loaded.
		connectXmpp();
	}
	
	@Override
	public void onCreateRoomTaskStarted()
	{
	}

	@Override
	public void onLoadDalFavStarted()
	{
	}
	
	public void onCreateRoomCancelled()
	{
	}
	
	@Override
	public void onRoomCreated(String roomName, String roomNodeId, final int xmppResultCode)
	{
        // Find the previous task fragment first so that we can remove it from the activity.
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        CreateRoomTaskFragment createRoomTask = (CreateRoomTaskFragment)fragmentManager.findFragmentByTag("create-room-task");
        // The finished task fragment is removed before the outcome is handled, so a later creation
        // attaches a new one.
        if (createRoomTask != null)
        {
	        // Remove the previous task fragment in order to ensure that only one instance of this fragment is active.
			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.remove(createRoomTask);
	      	trans.commit();
        }
		
		// A result code of 1 signals success.
		if (xmppResultCode == 1)
		{
			// Display the group to the user.
			Intent groupIntent = new Intent(this, DalChatActivity.class); 
			
			groupIntent.putExtra("remote_entity", roomNodeId);
	
			startActivity(groupIntent);
			
			finish();
		}
		else
		{
			Toast.makeText(this, R.string.group_creation_error, Toast.LENGTH_LONG).show();
		}
	}
}
