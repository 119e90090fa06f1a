package com.ixvaza.android.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.xmpp.XmppManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Encapsulates all contact service operations.
 */
public class ContactManager {
	
	@SuppressLint("StaticFieldLeak")
	private static ContactManager instance;
	
	private Context context;
	
	private Map<String, String> displayNames;
	
	private Map<String, Long> lastUsedTimes;
	
	private DalContacts cachedContacts;
	
	private ContactManager(Context applicationContext) {
		context = applicationContext;
		cachedContacts = null;
	}
	
	private Map<String, XmppContact> addSearchResults(ReportedData reportedData, Map<String, XmppContact> emptyOrNonEmptyResultMap, String query, int flags, boolean matchExact) {
		if (reportedData != null) {
			try {
			
				// The map is created only when there is data to add. If the first search returns
				// no data, null is passed on to the next variant. A null map at the end is
				// reported by callers as a search problem, not as "not found".
				if (emptyOrNonEmptyResultMap == null) {
					emptyOrNonEmptyResultMap = new LinkedHashMap<String, XmppContact>();
				}
				
				List<ReportedData.Column> columns = reportedData.getColumns();
				for (ReportedData.Column column : columns) {
					if (DalApplication.DEBUG) {
						String logMessage = "column label,type,variable: " + column.getLabel() + ", " + column.getType() + ", " + column.getVariable();
					}
				}
				
				List<ReportedData.Row> items = reportedData.getRows();
				for (ReportedData.Row item : items) {
					XmppContact contact = parseSearchResult(item);
					if ((contact != null) && matchesSearch(contact, query, flags, matchExact)) {

						if (DalApplication.DEBUG) {
							String logMessage = "Including search result:\n" + contact;
						}
						
						emptyOrNonEmptyResultMap.put(contact.getXmppUserName(), contact);
					}
				}
			}
			catch (Exception ex) {
				if (DalApplication.DEBUG) {
					String logMessage = "Exception in addResults(): " + ex;
				}
			}
		}
		return emptyOrNonEmptyResultMap;
	}

	private boolean matchesSearch(XmppContact searchResult, String query, int flags, boolean matchExact) {
		
		String xmppUserName = searchResult.getXmppUserName();
		String email = searchResult.getEmail();
		
		// user info can be completely null, so we filter by user name here
		if ((xmppUserName == null) || xmppUserName.trim().equals("")) {
			if (DalApplication.DEBUG) {
				String logMessage = "Excluding search result (XMPP username is null or empty):\n" + searchResult;
			}
			return false;
		}
		
		// filter out admin user
		if (xmppUserName.equals("admin")) {
			if (DalApplication.DEBUG) {
				String logMessage = "Excluding search result (admin user):\n" + searchResult;
			}
			return false;
		}
		
		if (matchExact) {
			// the searched field must match the query, ignoring case
			if ((flags == 1) && (!xmppUserName.trim().equalsIgnoreCase(query))) {
				if (DalApplication.DEBUG) {
					String logMessage = "Excluding search result (xmppUserName isn't a case insensitive match to the search string):\n" + searchResult;
				}
				return false;
			}
			else if ((flags == 2) && (!query.trim().equalsIgnoreCase(searchResult.getNickname()))) {
				if (DalApplication.DEBUG) {
					String logMessage = "Excluding search result (name isn't a case insensitive match to the search string):\n" + searchResult;
				}
				return false;
			}
			else if ((flags == 4) && (!query.trim().equalsIgnoreCase(email))) {
				if (DalApplication.DEBUG) {
					String logMessage = "Excluding search result (email isn't a case insensitive match to the search string):\n" + searchResult;
				}
				return false;
			}
		}
		return true;
	}

	private synchronized String getDisplayName(String contactId) {
		String displayName = null;
		if (displayNames != null)
			displayName = displayNames.get(contactId);
		// An empty or missing entry falls back to the localized no-name string, so the result is
		// never empty.
		if (TextUtils.isEmpty(displayName))
			displayName = context.getString(R.string.no_name);
		return displayName;
	}
	
	public static synchronized ContactManager getInstance(Context context) {
		if (instance == null) {
			instance = new ContactManager(context.getApplicationContext());   // the application context is kept, so no Activity is held by the singleton
		}
		return instance;
	}
	
	private XmppContact parseSearchResult(ReportedData.Row record) {
		XmppContact result = null;
		if (record != null) {
			result = new XmppContact();
			
			List<CharSequence> contactIds = orEmpty(record.getValues("contact-id"));
			for (CharSequence contactId : contactIds) {
				// If a row carries several values for a field, the last one wins.
				result.setXmppUserName(contactId.toString());
			}
			List<CharSequence> names = orEmpty(record.getValues("name"));
			for (CharSequence name : names)
				result.setNickname(name.toString());
			List<CharSequence> emails = orEmpty(record.getValues("email"));
			for (CharSequence email : emails)
				result.setEmail(email.toString());
			List<CharSequence> jids = orEmpty(record.getValues("jid"));
			for (CharSequence jid : jids)
				result.setJid(jid.toString());
		}
		return result;
	}
	
	public static synchronized void resetInstance() {
		instance = null;
	}
	
	/**
	 * Returns the given list, or the empty list if the list is null.
	 * @param list a list or null.
	 * @return the empty list or the given list.
	 */
	public static <T> List<T> orEmpty(List<T> list) {
		return list == null ? Collections.<T>emptyList() : list;
	}

	/**
	 * Searches several case-variants of the given query string, merging any results into a single map.
	 */
	private Map<String, XmppContact> searchWithCaseVariants(String query, int flags, boolean matchExact) {
		// search with the given string
		Map<String, XmppContact> results = addSearchResults(querySearchServer(query, flags), null, query, flags, matchExact);
		
		// search with lower case variant of the address, only if it differs
		String queryLower = query.toLowerCase(Locale.getDefault());
		if (!queryLower.equals(query)) {
			// The variant's results are merged into the same map, but filtering still compares
			// against the original query. The map is keyed by XMPP user name, so a user found by
			// several variants appears once, at the position of its first hit.
			results = addSearchResults(querySearchServer(queryLower, flags), results, query, flags, matchExact);
		}
		
		// search with variant where just the first char is upper case, if first char is lower case
		if (query.length() > 0) {
			String firstCharQueryString = query.substring(0, 1);
			if (!firstCharQueryString.toUpperCase(Locale.getDefault()).equals(firstCharQueryString)) {
				firstCharQueryString = firstCharQueryString.toUpperCase(Locale.getDefault());
				if (query.length() > 1) {
					// The first character is upper-cased and the rest is kept as typed. For
					// example, "bob" becomes "Bob" and "bOB" becomes "BOB". A query such as "Bob"
					// already starts upper case, so only its lower-case variant is searched.
					firstCharQueryString = firstCharQueryString + query.substring(1, query.length());
				}
				results = addSearchResults(querySearchServer(firstCharQueryString, flags), results, query, flags, matchExact);
			}
		}
		return results;
	}
	
	private Map<String, XmppContact> searchExact(String query, int flags, boolean matchExact) {
		return addSearchResults(querySearchServer(query, flags), null, query, flags, matchExact);
	}
	
	private ReportedData querySearchServer(String query, int flags) {
		List<String> searchFields = new ArrayList<String>();
		// flags is a bit mask: 1 is contact-id, 2 is name and 4 is email. For example, 7 fills all
		// three fields. A value with none of these bits submits a form with only the hidden type
		// field.
		if ((flags & (1)) == 1) // search by contact id
			searchFields.add("contact-id");
		if ((flags & (1<<1)) == 2) // search by name
			searchFields.add("name");
		if ((flags & (1<<2)) == 4) // search by email
			searchFields.add("email");
		
		if (DalApplication.DEBUG) {
			String logMessage = "Search fields: " + searchFields;
		}
		
		// Create a new form to submit
		DataForm searchForm = new DataForm(DataForm.Type.submit);
	
		// Add the hidden field indicating to use the Data Form XMPP protocol extension
		FormField formField = new FormField(FormField.FORM_TYPE);
		formField.setType(FormField.Type.hidden);
		// The hidden FORM_TYPE field marks the form as a user search submission.
		formField.addValue("jabber:iq:search");
		searchForm.addField(formField);
		
		// Add the search fields
		for (String searchField : searchFields) {
			formField = new FormField(searchField);
			formField.setType(FormField.Type.text_single);
			// The same query text is placed in every selected field.
			formField.addValue(query);
			searchForm.addField(formField);
		}
		
		if (DalApplication.DEBUG) {
			String logMessage = "dataForm.toXML() => " + searchForm.toXML(null);
		}
		
		Form searchDataForm = new Form(searchForm);
		
		ReportedData reportedData = null;
		final XMPPConnection connection = XmppManager.getInstance(context).getConnection();
		// Without an authenticated connection no search is sent, and null is returned.
		if ((connection != null) && connection.isConnected() && connection.isAuthenticated()) {

			// Create a new search manager
			UserSearchManager searchEngine = new UserSearchManager(connection);

			if (DalApplication.DEBUG) {
				String logMessage = "Querying server for user: " + query;
			}
			
			try {
				reportedData = searchEngine.getSearchResults(searchDataForm, JidCreate.domainBareFrom("search." + connection.getXMPPServiceDomain()));
			}
			catch (Exception ex) {
				if (DalApplication.DEBUG) {
					String logMessage = "Error searching for user: " + ex;
				}
			}
		}
		
		if (DalApplication.DEBUG) {
			String logMessage = "reportedData: " + reportedData;
		}
		
		return reportedData;
	}
	
	public synchronized void setDisplayName(String contactId, String displayName) {
		// Empty IDs or names are ignored, so an existing mapping is never overwritten with an
		// empty value.
		if (TextUtils.isEmpty(contactId) || TextUtils.isEmpty(displayName))
			return;
		
		if (displayNames == null)
			displayNames = new HashMap<String, String>();
		displayNames.put(contactId, displayName);
	}
	
	/**
	 * Records when a message from or to the contact last went through.
	 */
	public synchronized void updateLastUsed(String contactId) {
		if (TextUtils.isEmpty(contactId))
			return;
		
		if (lastUsedTimes == null)
			lastUsedTimes = new HashMap<String, Long>();
		lastUsedTimes.put(contactId, System.currentTimeMillis());
	}
	
	/**
	 * If the XMPP connection is active, deletes the contact identified by the given ID from the server contact list
	 * and from the local cache. This function does not call any UI code, and therefore is safe to call from
	 * background tasks and other non-UI contexts.
	 * @param contactXmppUserName ID of the contact to delete
	 * @param task the currently executing AsyncTask - to check for cancellation while performing long-running operations
	 * @return the delete operation status as a string resource ID suitable for displaying to the end user,
	 * or 0 if cancelled.
	 */
	public Integer deleteContact(String contactXmppUserName, AsyncTask<?, ?, ?> task) {
		final XmppManager xMgr = XmppManager.getInstance(context);
		XMPPConnection mConnection = xMgr.getConnection();
		
		if ((mConnection == null) || (!mConnection.isConnected()) || (!mConnection.isAuthenticated())) {
			xMgr.runCheckConnection(DalSessionManager.getInstance(context).getCurrentAccount(), false);
			mConnection = xMgr.getConnection();
		}
		if ((mConnection != null) && mConnection.isConnected() && mConnection.isAuthenticated()) { // if XMPP connection established
			
			// stop here if cancelled
			if (task.isCancelled())
				return 0;
			
			DalContacts serverContacts = fetchServerContacts();

			if (serverContacts == null) {
				return R.string.contact_delete_problem_msg;
			}
			
			serverContacts.containsContact(contactXmppUserName);
			
			// stop before the server-side save operation if cancelled
			if (task.isCancelled())
				return 0;
		
			// the removed record is still needed for the device-side cleanup below
			DalContact contact = serverContacts.remove(contactXmppUserName);
			
			// save any server-side changes.
			if (saveContacts(serverContacts)) {
				// The roster entry is removed when the contact was unknown in the list or is
				// marked shared.
				if ((contact == null) || contact.isShared())
					xMgr.removeContact(contactXmppUserName);
				// remove the contact's favourite entry from the device, if it is there
				if ((contact != null) && contact.isFavourite(context)) {
					contact.deleteFromStore(context);
				}
				// The device contact list is reloaded only after a successful save.
				DeviceContactsManager.getInstance(context).resetAllLinkedDalContacts();
				return R.string.contact_deleted_msg;
				
			}
			else {
				return R.string.contact_delete_problem_msg;
			}
		}
		else {
			return R.string.contact_delete_connection_problem_msg;
		}
	}
	
	/**
	 * Retrieve the name to display for a contact: the nickname, else the email address, else the first and
	 * last name, else the display name registered for the contact's user name.
	 */
	public String getContactName(DalContact contact) {
		String contactName = "";

		if (contact != null) {	    	
			// First, try 'nick name'...
			if (!TextUtils.isEmpty(contact.getScreenName())) {
				contactName = contact.getScreenName();
			// Next, try the email address, but only if we found no 'nick name'
			} else if (!TextUtils.isEmpty(contact.getEmailAddress())) {
				contactName = contact.getEmailAddress();
			// Otherwise, utilize the first name, last name fields
			} else {
				String firstName = "";
				String lastName = "";
				if (contact.getFirstName() != null)
					firstName = contact.getFirstName();
				if (contact.getLastName() != null)
					lastName = contact.getLastName();
				
				StringBuilder builder = new StringBuilder();
				builder.append(firstName);
				// A space is added only when both parts are present. For example, "Ann" and "Lee"
				// give "Ann Lee", while "" and "Lee" give "Lee".
				if (builder.length() > 0 && lastName.length() > 0)
					builder.append(" ");
				builder.append(lastName);
				
				if (builder.length() > 0)
					contactName = builder.toString();
				else // failing all fields, just return the display name for this contact's user name
					contactName = getDisplayName(contact.getId());
			}
		}
		else
			contactName = context.getString(R.string.no_name);

		return contactName;
	}
	
	public String getNameById(String id) {
		
		if (DalContact.isDalId(id)) {
			// A non-empty nickname stored in "dal_prefs" under the ID takes precedence over the
			// contact list.
			String preferenceKey = id; // preference keys are just DAL ID's
			SharedPreferences sharedPrefs = context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);      		
			String nickName = sharedPrefs.getString(preferenceKey, null);
			if (!TextUtils.isEmpty(nickName)) {
				return nickName;
			}
		}
			
		// This may read the saved file on first use, under the instance lock.
		DalContacts contactList = loadSavedContacts();
		if (contactList == null) {
			return getDisplayName(id);
		}
		
		DalContact contact = (DalContact) contactList.getAll().get(id);
		
		return ((contact == null) ? // return contact name or, if a contact couldn't be found, return the display name
				getDisplayName(id)
						: (getContactName(contact)));
	}
	
	/**
	 * Returns the entire instantiated DalContacts object held in memory, or null if not loaded yet.  
	 * The object exposes the complete list of contacts.
	 */
	public synchronized DalContacts getCachedContacts() {
		return cachedContacts;
	}
	
	public synchronized DalContact getContact(String xmppUserName) {
		// A single load attempt is made. If nothing is saved, null is returned for every user
		// name.
		if (cachedContacts == null)
			loadSavedContacts();
		return (cachedContacts == null ? null : cachedContacts.getContact(xmppUserName));
	}
	
	/**
	 * Gets the contact list from the server's private data store. If it can be saved locally, it becomes the
	 * cached list and an update broadcast is sent.
	 */
	public DalContacts fetchServerContacts() {		
		DalContacts contactList = null;
		if (NetworkStateMonitor.isNetworkAvailable(context))  {
			final XMPPConnection connection = XmppManager.getInstance(context).getConnection();
			if ((connection != null) && connection.isConnected() && connection.isAuthenticated()) {
				// register the address book provider for the private data stanza
				PrivateDataManager.addPrivateDataProvider("addressbook", "addressbook:contacts", new AddressBookIqParser());
				
				PrivateDataManager contactManager = PrivateDataManager.getInstanceFor(connection);
			
				try {
					contactList = (DalContacts)contactManager.getPrivateData("addressbook", "addressbook:contacts");

					if (DalApplication.DEBUG) 
						contactList.toString();
					
					boolean saveDataSetSucceeded;
					// The cache is replaced only when the local save succeeds. A fetched list that
					// can't be saved is still returned but not cached.
					synchronized (this) {
						saveDataSetSucceeded = DalSessionManager.saveObject(contactList, "dalcontacts", context);
						if (saveDataSetSucceeded) {
							cachedContacts = contactList;
						}
					}
					// Listeners receive the whole list in the intent, restricted to this app's
					// package.
					if (saveDataSetSucceeded) {
						Intent contactBroadcastIntent = new Intent();
						contactBroadcastIntent.setAction("com.ixvaza.android.ACTION_DAL_CONTACTS_UPDATED");
						contactBroadcastIntent.putExtra("contacts", contactList);
						contactBroadcastIntent.setPackage(context.getPackageName());
						context.sendBroadcast(contactBroadcastIntent);
					}
				}
				catch (Exception ex) {
					if (DalApplication.DEBUG) {
						String logMessage = "Error retrieving private data contacts: " + ex;
					}
				}
			}
		}
		return contactList;
	}
	
	/**
	 * Get the most recently persisted version of the contact list.  Unless the file doesn't exist, if offline, 
	 * this is the only thing you should ever call to get the contact list.  
	 */
	public synchronized DalContacts loadSavedContacts() {
		// The file is read only while nothing is cached. After that, the same object is returned
		// until a fetch or save replaces it.
		if (cachedContacts == null) {
			long startTime = System.currentTimeMillis();
			Serializable origContactList = DalSessionManager.loadObject("dalcontacts", context);
			// A stored object of any other type leaves the cache null, so callers get null as if
			// no file existed.
			if ((origContactList != null) && (origContactList instanceof DalContacts)) {
				cachedContacts = (DalContacts) origContactList;
			}
			if (DalApplication.DEBUG) {
				String logMessage = "getSavedContacts() - deserialization time: " + (System.currentTimeMillis() - startTime);
			}
		}
		return cachedContacts;
	}
	
	public Integer addContactBySearch(String query, int flags, boolean matchExact, AsyncTask<?, ?, ?> task) {
		final XmppManager xMgr = XmppManager.getInstance(context);
		XMPPConnection mConnection = xMgr.getConnection();
		
		if ((mConnection == null) || (!mConnection.isConnected()) || (!mConnection.isAuthenticated())) { // not connected: sign back in if there is a session account
			final DalAccount sessionAccount = DalSessionManager.getInstance(context).getCurrentAccount();	
			if (sessionAccount != null) { 
				xMgr.runCheckConnection(sessionAccount, false);
				mConnection = xMgr.getConnection();
			}
		}
		if ((mConnection != null) && mConnection.isConnected() && mConnection.isAuthenticated()) { // if XMPP connection established
			
			// The task may be null, as in addContactIfMissing, so it is checked before use.
			if ((task != null) && task.isCancelled())
				return 0;
			
			Map<String, XmppContact> searchResults = searchWithCaseVariants(query, flags, matchExact);
		
			if (DalApplication.DEBUG) {
				String logMessage = "searchResults: " + searchResults;
			}
			
			if (searchResults == null) {
				return R.string.user_search_problem_msg;
			}
			else if (searchResults.isEmpty()) {
				return R.string.user_not_found_msg;
			}
			
			// The first entry in insertion order is taken, which favours hits from the query as
			// typed over those from case variants.
			XmppContact searchResult = searchResults.values().iterator().next();
			String xmppUserName = searchResult.getXmppUserName();
			String jid = searchResult.getJid();
			String nickName = searchResult.getNickname();
	        String email = searchResult.getEmail();
			
	        DalAccount sessionAccount = DalSessionManager.getInstance(context).getCurrentAccount();	    			
			// xmppUserName is non-null here because matchesSearch rejects results without one.
			if ((sessionAccount != null) && (xmppUserName.equals(sessionAccount.getUserName()))) {
				return R.string.user_search_no_adding_current_user_msg;
			}
			
			// allow cancellation before any contacts fetched from server
			if ((task != null) && task.isCancelled())
				return 0;
			
			DalContacts serverContacts = fetchServerContacts();
						
			if (serverContacts == null) {
				return R.string.user_search_problem_msg;
			}
			
			// ------ successfully found the user with given JID ------
			if (serverContacts.containsContact(xmppUserName)) { // duplicate contact scenario
				Intent contactDeletedBroadcastIntent = new Intent();
				contactDeletedBroadcastIntent.setAction("com.ixvaza.android.ACTION_SELECT_CONTACT");
				contactDeletedBroadcastIntent.putExtra("contact_id", xmppUserName);
				contactDeletedBroadcastIntent.setPackage(context.getPackageName());
				context.sendBroadcast(contactDeletedBroadcastIntent);						
				return R.string.user_already_in_contacts;							
			}
			
			// allow cancellation before the contacts are modified
			if ((task != null) && task.isCancelled())
				return 0;
			
			// First and last names are stored empty; only nickname and email come from the search
			// result.
			serverContacts.add(new DalContact(xmppUserName, "", "", nickName, email));
			
			if (saveContacts(serverContacts)) {  // save to server and locally, broadcasting the change
				
				// The roster entry is added only after the contact list has been saved, so the
				// roster never gains a user that is missing from the saved list.
				xMgr.addContact(xmppUserName, jid, nickName);
	
				Intent contactAddedBroadcastIntent = new Intent();
				contactAddedBroadcastIntent.setAction("com.ixvaza.android.ACTION_SELECT_CONTACT");
				contactAddedBroadcastIntent.putExtra("contact_id", xmppUserName);
				contactAddedBroadcastIntent.setPackage(context.getPackageName());
				context.sendBroadcast(contactAddedBroadcastIntent);
				
				return R.string.user_added_to_contacts_msg;
			}
			else {
				return R.string.user_found_add_error_msg;
			}
		}
		else {
			return R.string.user_search_connection_problem_msg;
		}										   
	}
	
	public Integer addContactIfMissing(String xmppUserName) {
		DalContacts savedContacts = loadSavedContacts();
		
		if ((savedContacts != null) && savedContacts.containsContact(xmppUserName)) {
			return 0;
		} else {
			// A flag of 1 means an exact, case-insensitive search on contact-id only. A return of
			// 0 means the contact is already saved, which is the same value used elsewhere for
			// "cancelled".
			return addContactBySearch(xmppUserName, 1, true, null);
		}
	}
	
	public void addContactsByIds(List<String> ids) {
		DalAccount sessionAccount = DalSessionManager.getInstance(context).getCurrentAccount();
		if (sessionAccount != null)
		{
			// This removes the current user from the caller's list in place, so the list passed in
			// must be modifiable.
			ids.remove(sessionAccount.getUserName());
			
			if (DalApplication.DEBUG) {
				String logMessage = "searchAndAddByContactIdIfNeeded(): Current user " + sessionAccount.getUserName() + " removed from search list.";
			}
		}
		
		DalContacts loadedContactList = loadSavedContacts();
		if (loadedContactList != null)
		{
			Iterator<String> iterIds = ids.iterator();
			while (iterIds.hasNext())
			{
				String id = iterIds.next();
				if (loadedContactList.containsContact(id))
				{
					// IDs already in the local list are dropped before any network call. If every
					// ID is dropped, the method returns without connecting.
					iterIds.remove();

					if (DalApplication.DEBUG) {
						String logMessage = "searchAndAddByContactIdIfNeeded(): User " + id + " removed from search list, already in contacts.";
					}
				}
			}
		}
		
		if (DalApplication.DEBUG) {
			String logMessage = "searchAndAddByContactIdIfNeeded(): Remaining IDs: " + ids;
		}
		
		if (ids.isEmpty()) return;
		
		final XMPPConnection mConnection = XmppManager.getInstance(context).getConnection();
		
		if ((mConnection != null) && mConnection.isConnected() && mConnection.isAuthenticated()) { // if XMPP connection established
			
			DalContacts contactList = fetchServerContacts();
			// If the server list can't be fetched, the locally saved list is used as the base.
			// Saving it then sends that list to the server.
			if (contactList == null)
				contactList = loadedContactList;
			if (contactList != null)
			{
				int contactsChangedCount = 0;
				Iterator<String> iterIds = ids.iterator();
				while (iterIds.hasNext())
				{
					String id = iterIds.next();
					Map<String, XmppContact> searchResults = searchExact(id, 1, true);			
					if (DalApplication.DEBUG) {
						String logMessage = "searchAndAddByContactIdIfNeeded(): searchResults for " + id + ": " + searchResults;
					}
					if ((searchResults != null) && (!searchResults.isEmpty())) { // there should only ever be a single match, since we are using match_exact
						
						XmppContact searchResult = searchResults.values().iterator().next();
						String xmppUserName = searchResult.getXmppUserName();
						if (!contactList.containsContact(xmppUserName))  // skip contacts already in the list
						{
							String jid = searchResult.getJid();
							String nickName = searchResult.getNickname();
							String email = searchResult.getEmail();
			
							contactList.add(new DalContact(xmppUserName, "", "", nickName, email));
							contactsChangedCount++;
						}
					}
				}
				// The list is written only when at least one contact was added, which avoids a
				// needless server round trip.
				if (contactsChangedCount > 0)
					saveContacts(contactList);
			}
		}
	}
	
	public Integer searchAndAddByPhone(String phoneNumber, AsyncTask<?,?,?> task) {
		if (phoneNumber == null || phoneNumber.length() == 0)
			return R.string.user_search_problem_msg;
		
		DalAccount sessionAccount = DalSessionManager.getInstance(context).getCurrentAccount();
		if (sessionAccount == null)
			return R.string.user_search_problem_msg;
		
		DalWebQuery.QueryResult result = DalWebQuery.addContactByNumber(
				sessionAccount.getUserName(), sessionAccount.getApiToken(), phoneNumber);
		
		if (result == null)
			return R.string.user_search_problem_msg;
		
		Integer resultMessage;
		
		String singleContactId = null;
		
		switch (result.response)
		{
			case SUCCESS: 
				List<String> contactsAdded = null;
				List<String> contactsFound = null;
				
				// On success, result.data is treated as a map whose values are CallerIdRecord
				// objects. Records marked added and records only found are collected separately.
				Iterator<CallerIdRecord> callerIdRecordsIter = ((Collection<CallerIdRecord>) ((Map) result.data).values()).iterator();
				
				while (callerIdRecordsIter.hasNext())
				{
					CallerIdRecord record = callerIdRecordsIter.next();
					if (record.isAdded())
					{
						if (contactsAdded == null) contactsAdded = new ArrayList<String>();
						contactsAdded.add(record.getContactId());
					}
					else
					{
						if (contactsFound == null) contactsFound = new ArrayList<String>();
						contactsFound.add(record.getContactId());
					}
				}
				
				// Newly added contacts take priority over already-existing ones when choosing the
				// message and the contact to select.
				if ((contactsAdded != null) && (contactsAdded.size() > 0))
				{
					resultMessage = R.string.user_added_to_contacts_msg;
					DalContacts contactList = fetchServerContacts();
					if (contactList != null)
					{
						singleContactId = contactList.findContactId(contactsAdded);
						DeviceContactsManager.getInstance(context).resetAllLinkedDalContacts();
					}
				}
				else if ((contactsFound != null) && (contactsFound.size() > 0))
				{
					if ((sessionAccount != null) && contactsFound.contains(sessionAccount.getUserName()))
					{
						resultMessage = R.string.user_search_no_adding_current_user_msg2;
					}
					else
					{
						resultMessage = R.string.user_already_in_contacts2;
						DalContacts contactList = fetchServerContacts();
						if (contactList != null)
						{
							singleContactId = contactList.findContactId(contactsFound);
							if (singleContactId == null)
                                resultMessage = R.string.user_could_not_be_added;
						}
						else
						{
							// When the server list is unavailable, the saved list is used to
							// locate the existing contact.
							contactList = loadSavedContacts();
							if (contactList != null)
							{
								singleContactId = contactList.findContactId(contactsFound);
								if (singleContactId == null)
                                    resultMessage = R.string.user_could_not_be_added;
							}
							else
							{
                                resultMessage = R.string.user_could_not_be_added;
							}
						}
					}
				}
				else
				{
					resultMessage = R.string.user_not_found_phone;
				}
				
				if (singleContactId != null)
				{
					Intent contactSelectedBroadcastIntent = new Intent();
					contactSelectedBroadcastIntent.setAction("com.ixvaza.android.ACTION_SELECT_CONTACT");
					contactSelectedBroadcastIntent.putExtra("contact_id", singleContactId);
					contactSelectedBroadcastIntent.setPackage(context.getPackageName());
					context.sendBroadcast(contactSelectedBroadcastIntent);
				}
				break;
			case INVALID_RESPONSE:
			case UNEXPECTED_ERROR:
			case NETWORK_ERROR:
			case UNEXPECTED_RESPONSE:
				resultMessage = R.string.network_general_error_msg;
				break;
			case NETWORK_TIMEOUT_ERROR:
				resultMessage = R.string.network_timeout_msg;
				break;
			case SE_UNKNOWN:
				resultMessage = R.string.user_search_unknown_server_error_msg;
				break;
			default: 
				resultMessage = R.string.user_search_unknown_error_msg;
				break;
		}
		
		// return 0 if the task was cancelled meanwhile
		if ((task != null) && task.isCancelled())
			return 0;
		
		return resultMessage;
	}
	
	/**
	 * Sends the given contacts to the server's private data store and then saves them locally. If the local save
	 * succeeds, they become the cached contacts and an update broadcast is sent.
	 * @param unmanagedContacts the contacts to save
	 * @return true if the contacts were saved
	 */
	public boolean saveContacts(final DalContacts unmanagedContacts) {
		final Context context = this.context;
		boolean saveDataSetSucceeded = false;

		if (NetworkStateMonitor.isNetworkAvailable(context)) {
			final XMPPConnection connection = XmppManager.getInstance(context).getConnection();
			if ((connection != null) && connection.isConnected() && connection.isAuthenticated()) {

				// register the address book provider for the private data stanza
				PrivateDataManager.addPrivateDataProvider("addressbook", "addressbook:contacts", new AddressBookIqParser());
				
				PrivateDataManager dataManager = PrivateDataManager.getInstanceFor(connection);
				try {
					if (DalApplication.DEBUG) {
						String logMessage = "Sending private data contacts (" + unmanagedContacts.size() + ") to server...";
					}

					// The server is written first. If it throws, nothing is saved locally, the
					// cache is unchanged and false is returned.
					dataManager.setPrivateData(unmanagedContacts);
					
					// Saving the file and replacing the cache under the same lock keeps
					// synchronized readers from seeing a cache that differs from the saved file.
					synchronized(this) {
						saveDataSetSucceeded = DalSessionManager.saveObject(unmanagedContacts, "dalcontacts", context);
						if (saveDataSetSucceeded) {
							cachedContacts = unmanagedContacts;
						}
					}
					// The broadcast is sent outside the lock and only after a successful local
					// save.
					if (saveDataSetSucceeded) {
						Intent contactBroadcastIntent = new Intent();
						contactBroadcastIntent.setAction("com.ixvaza.android.ACTION_DAL_CONTACTS_UPDATED");
						contactBroadcastIntent.putExtra("contacts", unmanagedContacts);
						contactBroadcastIntent.setPackage(context.getPackageName());
						context.sendBroadcast(contactBroadcastIntent);
					}
				
				} catch (Exception ex) {
					if (DalApplication.DEBUG) {
						String logMessage = "Error sending private data contacts: " + ex;
					}
				}
			}
		}
		return saveDataSetSucceeded;
	}
}
