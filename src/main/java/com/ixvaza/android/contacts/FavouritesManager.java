package com.ixvaza.android.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.PermissionUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton holding this account's favourites in memory and mirroring them to two
 * files. All mutators and readers are synchronized on the instance, so the async helpers can run
 * on background threads.
 */
public class FavouritesManager
{
	//=======================================//
	// Statics/Constants
	//=======================================//
	@SuppressLint("StaticFieldLeak")
	private static FavouritesManager instance = null;

	//=======================================//
	// Members/Fields
	//=======================================//
	private Context context;
	/**
	 * File key for the device-contact lookup keys. It is built from the account's encoded customer
	 * password, so each account reads its own files.
	 */
	private String devFavPrefsKey;
	private String dalFavPrefsKey;

	/**
	 * Persisted DAL favourite IDs. It stays null until a file is read or the first favourite is
	 * added, so every reader checks for null.
	 */
	private Set<String> dalFavKeys;

	// Set of device contact favourite lookup keys.
	private Set<String> devContactFavLookupKeys;
	// Map of device contact IDs to their respective favourite lookup keys.
	private Map<String, Set<String>> devFavMap;
	

	//=======================================//
	// Constructors
	//=======================================//
	private FavouritesManager(Context context)
	{
		// The constructor runs with no other reference to the object, so this lock adds no
		// exclusion. rebuildLookupKeyMap() below takes the same lock again.
		synchronized(this)
		{
			this.context = context;
			
			// Get unique DAL account key.
			DalAccount account = DalSessionManager.getInstance(context).getAccount();
			// With no account, or if encoding fails, both file keys fall back to "devfav." and
			// "dalfav." with no suffix.
			String accountKey = "";
			if (account != null)
			{
				try 
				{
					// URL-encoding turns the value into a string built only from characters
					// URLEncoder leaves or escapes, so it can be appended to the file name.
					accountKey = URLEncoder.encode(account.getCustomerPassword(), "UTF-8");
				}
				catch (UnsupportedEncodingException e) {}
			}
			
			// Build file keys that are unique for this account.
			this.devFavPrefsKey = "devfav." + accountKey;
			this.dalFavPrefsKey = "dalfav." + accountKey;
			
			// Fetch previously saved favourites, if any.
			long startTime = System.currentTimeMillis();
			Serializable obj = DalSessionManager.readObjectFromFile(devFavPrefsKey, context);
			if (obj != null)
			{
				// Unchecked cast: the file is assumed to hold the Set<String> that
				// writeObjectToFile stored under the same key.
				this.devContactFavLookupKeys = (Set<String>)obj;
			}
			
			obj = DalSessionManager.readObjectFromFile(dalFavPrefsKey, context);
			if (obj != null)
			{
				this.dalFavKeys = (Set<String>)obj;
			}
			
			if (DalApplication.DEBUG)
			{
				long duration = System.currentTimeMillis() - startTime;
				String text = "Favourites deserialization time: " + duration;
			}
			
			// Build the list of favourites!
			rebuildLookupKeyMap();
		}
	}

	/**
	 * Sent after every change that is persisted, so listeners see each change only once it is
	 * written.
	 */
	private void broadcastFavouritesUpdated()
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvaza.android.ACTION_FAVOURITES_UPDATED");
		context.sendBroadcast(intent);
	}

	/**
	 * Derives devFavMap from the saved lookup keys. Several lookup keys may resolve to one contact
	 * ID, so counts and favourite checks are per contact, not per key. Keys that no longer resolve
	 * while the device contacts can be read are dropped, and the pruned set is rewritten once,
	 * not once per key.
	 */
	private synchronized void rebuildLookupKeyMap()
	{
		long startTime = System.currentTimeMillis();
		
		// Rebuild device favourites map.
		if (devContactFavLookupKeys != null)
		{
			// A fresh map is built on each call, so entries for contacts that have vanished do not
			// carry over. If no keys were saved, the map stays null.
			devFavMap = new HashMap<String, Set<String>>();
			
			Iterator<String> it = devContactFavLookupKeys.iterator();
			// The file is rewritten only when at least one key was removed.
			boolean requiresWrite = false;
			// Without access to the device contacts every lookup fails, whether or not the
			// contact is gone, so no key is removed then.
			boolean contactsReadable = PermissionUtil.isPermissionGranted(context, Manifest.permission.READ_CONTACTS);
			while (it.hasNext())
			{
				String lookupKey = it.next();
				String id = DeviceContactsManager.getInstance(context).getIdFromLookupKey(lookupKey);
				if (id != null)
				{
					// Build the favourite lookup keys set for this contact ID.
					Set<String> lookupKeys = devFavMap.get(id);
					if (lookupKeys == null)
					{
						lookupKeys = new HashSet<>();
						// Store the contact ID and lookup keys for the contact.
						devFavMap.put(id, lookupKeys);
					}
					lookupKeys.add(lookupKey);
				}
				else if (contactsReadable)
				{
					// The favourite contact is gone! Remove it from the favourites list.
					it.remove();
					requiresWrite = true;
				}
			}
			
			if (requiresWrite)
			{
				DalSessionManager.writeObjectToFile((Serializable)devContactFavLookupKeys, devFavPrefsKey, context);
			}
		}

		if (DalApplication.DEBUG)
		{
			String duration = "buildLookupKeyMap() time: " + (System.currentTimeMillis()-startTime);
		}
		
		if (DalApplication.DEBUG)
		{
			String devFavEntries = "After build - mDevContactFavLookupKeys: "+devContactFavLookupKeys;
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "After build - mDevFavMap: "+devFavMap;
		}
	}
	
	//=======================================//
	// Methods
	//=======================================//
	// Singleton method.
	public static synchronized FavouritesManager getInstance(Context context)
	{
		if (FavouritesManager.instance == null)
		{
			// The application context is kept so the long-lived singleton never holds an Activity.
			FavouritesManager.instance = new FavouritesManager(context.getApplicationContext());
		}
		
		return FavouritesManager.instance;
	}
	
	public static synchronized boolean isLoaded()
	{
		return (FavouritesManager.instance != null);
	}
	
	/**
	 * The next getInstance() rebuilds from the files, picking up a different account's keys.
	 */
	public static synchronized void clearInstance()
	{
		FavouritesManager.instance = null;
	}
	
	public synchronized void addFavouriteContactsTo(DalContacts contacts, List<Contact> favList)
	{
		// Retrieve the favourite contact objects.
		if (dalFavKeys != null)
		{
			Map<String, DalContact> dalContactsMap = contacts.getAll();
			
			for (String key : dalFavKeys)
			{
				DalContact favouriteContact = dalContactsMap.get(key);
				if (favouriteContact != null)
				{
					favList.add(favouriteContact);
				}
			}
		}
	}
	
	/**
	 * Adding an ID that is already present neither writes the file nor broadcasts.
	 */
	public synchronized void addDalFavourite(String id)
	{
		if (dalFavKeys == null)
		{
			dalFavKeys = new HashSet<String>();
		}
		
		// Write favourites to the file only if this is a new favourite.
		if (dalFavKeys.add(id))
		{
			// Store the updated favourites.
			DalSessionManager.writeObjectToFile((Serializable)dalFavKeys, dalFavPrefsKey, context);
			
			broadcastFavouritesUpdated();
		}
	}
	
	/**
	 * The map gains the key under this ID even if the key is already in the set. The file write
	 * and broadcast happen only when the key is new to the set.
	 */
	public synchronized void addDevFavourite(String id, String favLookupKey)
	{
		if (devContactFavLookupKeys == null)
		{
			devContactFavLookupKeys = new HashSet<String>();
		}
		
		if (devFavMap == null)
		{
			devFavMap = new HashMap<>();
		}
		
		// Get the list of lookup keys for this device contact's favourites.
		Set<String> lookupKeyList = devFavMap.get(id);
		if (lookupKeyList == null)
		{
			lookupKeyList = new HashSet<>();
			
			// Place the new lookup key list.
			devFavMap.put(id, lookupKeyList);
		}
		
		// Add this favourite's lookup key.
		lookupKeyList.add(favLookupKey);
		
		// Write favourites to the file only if this is a new favourite.
		if (devContactFavLookupKeys.add(favLookupKey))
		{
			// Store the updated favourites.
			DalSessionManager.writeObjectToFile((Serializable)devContactFavLookupKeys, devFavPrefsKey, context);
			
			broadcastFavouritesUpdated();
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "After adding - mDevContactFavLookupKeys: "+devContactFavLookupKeys;
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "After adding - mDevFavMap: "+devFavMap;
		}
	}
	
	/**
	 * These async wrappers start a new thread per call, so order across calls is not guaranteed.
	 * Each call is atomic through the synchronized target.
	 */
	public void addDalFavouriteAsync(final String id)
	{
		new Thread()
		{
			public void run()
			{
				addDalFavourite(id);
			}
		}.start();
	}
	
	public void addDevFavouriteAsync(final String id, final String lookupKey)
	{
		new Thread()
		{
			public void run()
			{
				addDevFavourite(id, lookupKey);
			}
		}.start();
	}

	public void removeDalFavouriteAsync(final String id)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				removeDalFavourite(id);
			}
		}.start();
	}

	public void removeDevFavouriteAsync(final String id)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				removeDevFavourite(id);
			}
		}.start();
	}
	
	/**
	 * Returns null, not an empty list, when there are no favourites. Device favourites come first
	 * in deviceContacts order, then DAL favourites. This method is not synchronized, so the counts
	 * may change between calls.
	 */
	public List<Contact> getFavourites(List<DeviceContact> deviceContacts, DalContacts dalContacts)
	{
		long startTime = System.currentTimeMillis();
		List<Contact> favList;
		
		// Get quick access to the device favourite count.
		int favCount = getDevFavouriteCount(); 
		// Also add the DAL favourites.
		favCount += getDalFavouriteCount();
		
		// Stop if no favourites exist!
		if (favCount > 0)
		{
			favList = new ArrayList<>();

			int fetchedDeviceFavCount = 0;
			if (deviceContacts != null)
			{
				for (DeviceContact dc : deviceContacts) 
				{
					if (isDevFavourite(dc.getId()) == true)
					{
						// Add this contact to the return list and record the fact that we have retrieved one device favourite.
						favList.add(dc);
						
						++fetchedDeviceFavCount;
						// Stop looking for favourites once we have checked all of them.
						if (fetchedDeviceFavCount == getDevFavouriteCount())
						{
							break;
						}
					}
				}
			}
			
			if (dalContacts != null)
			{
				addFavouriteContactsTo(dalContacts, favList);
			}
		}
		else
		{
			favList = null;
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "createFavouritesList() time: " + (System.currentTimeMillis()-startTime);
		}
		
		return favList;
	}
	
	public synchronized int getDalFavouriteCount()
	{
		if (dalFavKeys == null)
		{
			return 0;
		}
		else
		{
			return dalFavKeys.size();
		}
	}

	/**
	 * Counts contact IDs, not lookup keys. For example, two keys mapped to one contact give a
	 * count of 1.
	 */
	public synchronized int getDevFavouriteCount()
	{
		if (devFavMap == null)
		{
			return 0;
		}
		else
		{
			return devFavMap.size();
		}
	}
	
	public synchronized boolean isDalFavourite(String id)
	{
		if (dalFavKeys == null)
		{
			return false;
		}
		else
		{
			return dalFavKeys.contains(id);
		}
	}
	
	public synchronized boolean isDevFavourite(String id)
	{
		if (devFavMap == null)
		{
			return false;
		}
		else
		{
			return devFavMap.containsKey(id);
		}
	}
	

	public synchronized void removeDalFavourite(String id)
	{
		if (dalFavKeys != null && dalFavKeys.remove(id))
		{
			// Store the updated list of DAL favourites.
			DalSessionManager.writeObjectToFile((Serializable)dalFavKeys, this.dalFavPrefsKey, this.context);
			
			broadcastFavouritesUpdated();
		}
	}
	
	/**
	 * Removes every lookup key recorded for the contact and writes the file only if the set
	 * actually changed.
	 */
	public synchronized void removeDevFavourite(String id)
	{
		if (devFavMap != null)
		{
			// Fetch the removed device contact's favourite entries, if they exist.
			Set<String> prevFavEntries = devFavMap.remove(id);
	
			// Remove the favourite entries.
			if (prevFavEntries != null && devContactFavLookupKeys != null && devContactFavLookupKeys.removeAll(prevFavEntries))
			{
				// Store the updated list of favourites for this device contact.
				DalSessionManager.writeObjectToFile((Serializable)devContactFavLookupKeys, this.devFavPrefsKey, this.context);
				
				broadcastFavouritesUpdated();
			}
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "After removal - mDevContactFavLookupKeys: "+devContactFavLookupKeys;
		}
		
		if (DalApplication.DEBUG)
		{
			String text = "After removal - mDevFavMap: "+devFavMap;
		}
	}
}
