package com.ixvaza.android.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.util.PermissionUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Process-wide cache of device contacts that have at least one phone number, plus an index from
 * digit-only numbers to those contacts.
 */
public class DeviceContactsManager {
	private static final String TAG = "e";

	@SuppressLint("StaticFieldLeak")
	private static DeviceContactsManager instance;

	private Context context;
	private List<DeviceContact> deviceContacts;
	private Map<String, List<DeviceContact>> numberToContacts;
	private boolean loading;
	private List<Handler> pendingHandlers;
	private ContactsObserver contentObserver;

	/**
	 * Strips everything but digits, so "+1 (555) 010" and "1555010" map to the same key.
	 */
	private static Pattern nonDigits = Pattern.compile("\\D");

	private class ContactsObserver extends ContentObserver {
		public ContactsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if (DalApplication.DEBUG) {
				String logMsg = Thread.currentThread() + " - Contacts modified";
			}

			// Dropping both caches makes the next loadContacts reload from the provider;
			// favourites are cleared since they depend on these contacts.
			synchronized (DeviceContactsManager.this) {
				deviceContacts = null;
				numberToContacts = null;
				FavouritesManager.clearInstance();
			}
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
	}

	private DeviceContactsManager(Context context) {
		this.context = context;
		deviceContacts = null;
		numberToContacts = null;
		loading = false;
		pendingHandlers = new ArrayList<Handler>();
	}

	private void registerObserver() {
		if (contentObserver == null) {
			if (PermissionUtil.isPermissionGranted(context,
					Manifest.permission.READ_CONTACTS)) {
				if (DalApplication.DEBUG) {
					String logMsg = Thread.currentThread()
							+ " Registering a content observer for the contacts database.";
				}

				// A null handler means onChange runs on an arbitrary binder thread, hence the
				// synchronized block in onChange.
				contentObserver = new ContactsObserver(null);
				ContentResolver contentResolver = context.getContentResolver();
				contentResolver.registerContentObserver(
						ContactsContract.Contacts.CONTENT_URI, true,
						contentObserver);
			}
		}
	}

	/**
	 * Queries the provider on the calling thread and swaps both caches in one synchronized step,
	 * so readers never see one without the other.
	 */
	private void extractContactDataFromProvider() {
		boolean debugLogs = DalApplication.DEBUG;

		long time = System.currentTimeMillis();

		synchronized (this) {
			// Set before querying so getDeviceContacts and getAllPhoneNumbers return null while
			// the load runs.
			loading = true;
		}

		List<DeviceContact> contacts = new ArrayList<DeviceContact>();
		Map<String, List<DeviceContact>> numContactsMap = new HashMap<String, List<DeviceContact>>();

		final String[] PROJECTION = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER };

		/*
		 * The selection clause.
		 */
		final String SELECTION_CLAUSE = ContactsContract.Contacts.IN_VISIBLE_GROUP
				+ " = ?";

		/*
		 * The selection arguments.
		 */
		final String[] SELECTION_ARGUMENTS = { "1" };

		/*
		 * The sort order.
		 */
		final String ORDER = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE NOCASE";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, // URI
					PROJECTION, // projection
					SELECTION_CLAUSE,
					SELECTION_ARGUMENTS, ORDER);
		} catch (Exception ex) {
			// A failed query leaves the cursor null.
		}

		if (cursor != null) {
			if (DalApplication.DEBUG) {
				String logMsg = "cursor.getCount(): " + cursor.getCount();
			}

			while (cursor.moveToNext()) {
				try {
					String id = cursor.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					String lookupKey = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));

					String displayName = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

					if (debugLogs) {
						String logMsg = "DeviceContact ID: " + id;
					}

					if (debugLogs) {
						String logMsg = "DeviceContact Lookup Key: "
								+ lookupKey;
					}

					if (debugLogs) {
						String logMsg = "DeviceContact Display Name: "
								+ displayName;
					}

					/*
					 * Respond to the device contact having at least one phone
					 * number associated with it. Otherwise, skip to the next
					 * device contact in the loop.
					 */
					String phoneCountStr = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER is "0" or "1"; a null value would throw
					// NumberFormatException, which the catch below does not handle.
					if (Integer.parseInt(phoneCountStr) > 0) {
						/*
						 * Create a new DeviceContact object for the device
						 * contact and add the ID, lookup key and display name.
						 */
						DeviceContact contact = new DeviceContact(id,
								displayName, lookupKey);

						/*
						 * Retrieve the list of phone numbers associated with
						 * this contact from the Contact Phone (URI constant:
						 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
						 * table filtering by the device contact ID.
						 */
						final String[] PHONE_PROJECTION = {
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.LABEL };
						// One query per contact; the cursor is closed only on the normal path.
						Cursor phoneCursor = contentResolver
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										PHONE_PROJECTION,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = ?", new String[] { id },
										null);
						if (phoneCursor != null) {
							if (debugLogs) {
								String logMsg = "phoneCursor.getCount(): "
										+ phoneCursor.getCount();
							}

							while (phoneCursor.moveToNext()) {
								try {
									String number = phoneCursor
											.getString(phoneCursor
													.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

									int type = phoneCursor
											.getInt(phoneCursor
													.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
									String typeStr = null;
									// Custom types carry their text in LABEL; other types map to a
									// localized label.
									if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
										// For custom category get the value set
										// in the contact label field.
										typeStr = phoneCursor
												.getString(phoneCursor
														.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL));
									} else {
										// Otherwise get the category for the
										// type value. getTypeLabel() translates
										// the integer type value to a
										// textual representation.
										typeStr = (String) ContactsContract.CommonDataKinds.Phone
												.getTypeLabel(
														context.getResources(),
														type, "");
									}

									if (DalApplication.DEBUG) {
										String logMsg = " Phone: " + number
												+ " Label: " + typeStr;
									}

									/*
									 * Add the contact number, along with the
									 * category, to the list of numbers for this
									 * device contact. Don't include blank
									 * numbers.
									 */
									if (number != null && number.length() > 0) {
										contact.addNumber(typeStr, number);
									}
								} catch (IllegalArgumentException ex) {
									// Skip rows with a missing column.
								}
							}

							phoneCursor.close();
						}

						/*
						 * Only add the contact to our list if at least one
						 * phone number was retrieved.
						 */
						if (contact.getNumbers().size() > 0) {
							contacts.add(contact);

							indexContactNumbers(contact, numContactsMap);
						}
					}
				} catch (IllegalArgumentException ex) {
					// Skip rows with a missing column.
				}
			}

			cursor.close();
		}

		/*
		 * Synchronize the assignment to the contacts and numContactsMap
		 * variables for the benefit of the getDeviceContacts() and
		 * getContactNames() methods as these are public and may be used by
		 * another thread.
		 */
		synchronized (this) {
			// The new collections are built locally and published here, so readers never see a
			// half-filled list.
			deviceContacts = contacts;
			numberToContacts = numContactsMap;
			loading = false;
		}

		if (DalApplication.DEBUG) {
			String logMsg = "Finishing extractContactDataFromProvider(), time: "
					+ (System.currentTimeMillis() - time);
		}

		/*
		 * Start the NumberService now that the contacts have been loaded.
		 */
		Intent serviceIntent = new Intent(context, NumberService.class);
		// The NumberService is started after every load, even an empty one or one whose query
		// failed.
		ServiceLauncher.startServiceSafely(context, serviceIntent);
	}

	/**
	 * Return the single instance of this class, creating it if needed, and
	 * register the contacts observer.
	 * 
	 * @param context
	 * 
	 * @return The single instance of the type..
	 */
	public static synchronized DeviceContactsManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the static instance does not hold an activity.
			instance = new DeviceContactsManager(context.getApplicationContext());
		}

		// Called every time so the observer is registered once READ_CONTACTS is granted later.
		instance.registerObserver();

		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.unregisterObserver();
		}
		instance = null;
	}

	private void unregisterObserver() {
		// The observer field is not cleared, but the instance is discarded by destroy right after.
		if (contentObserver != null) {
			if (DalApplication.DEBUG) {
				String logMsg = Thread.currentThread()
						+ " Unregistering the content observer for the contacts database.";
			}

			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.unregisterContentObserver(contentObserver);
		}
	}

	/**
	 * Adds each of the contact's numbers to the digit-only index and links it to a saved
	 * DalContact with the same number.
	 */
	private void indexContactNumbers(DeviceContact contact,
			Map<String, List<DeviceContact>> numContactsMap) {
		for (DeviceContactPhone contactPhone : contact.getNumbers()) {
			String cleanPhoneNumber = nonDigits.matcher(
					contactPhone.getNumber()).replaceAll("");

			List<DeviceContact> contactsForNumber = numContactsMap
					.get(cleanPhoneNumber);
			if (contactsForNumber == null) {
				contactsForNumber = new ArrayList<DeviceContact>();
				numContactsMap.put(cleanPhoneNumber, contactsForNumber);
			}
			// Several contacts may share a number, so each key holds a list.
			contactsForNumber.add(contact);

			// See if there is a DalContact that already has a caller ID
			// linking to this phone number.
			DalContacts dalContacts = ContactManager.getInstance(context)
					.loadSavedContacts();
			if (dalContacts != null) {
				Contact dalContact = dalContacts
						.findByPhoneNumber(cleanPhoneNumber);
				if (dalContact != null) {
					if (DalApplication.DEBUG) {
						String logMsg = "Device contact number "
								+ cleanPhoneNumber
								+ " matches caller ID of Examplevoice contact => Name: "
								+ dalContact.getScreenName()
								+ " ID: "
								+ dalContact.getId();
					}

					// Set the ID of the DalContact associated with this
					// number if one is found.
					contactPhone.setLinkedDalContactId(dalContact.getId());
				}
			}
		}
	}

	/**
	 * Load the contacts in the background and respond with the returned object.
	 * 
	 */
	public synchronized void loadContacts(final Handler responseHandler) {
		/*
		 * Only do work in this method if the contacts are not flagged as
		 * loading.
		 */
		if (!loading) {
			/*
			 * Only do work in this method if no contacts have been loaded yet
			 * and the permission has been granted to load the contacts.
			 */
			if (deviceContacts == null
					&& PermissionUtil.isPermissionGranted(context,
							Manifest.permission.READ_CONTACTS)) {
				/*
				 * Add the response handler so that a response is sent when the
				 * thread finishes extracting the contact data from the provider.
				 */
				if (responseHandler != null) {
					pendingHandlers.add(responseHandler);
				}

				(new Thread(new Runnable() {
					@Override
					public void run() {
						// Permission is checked again on the worker thread since it may have been
						// revoked after the thread was started.
						if (PermissionUtil.isPermissionGranted(context,
								Manifest.permission.READ_CONTACTS)) {

							extractContactDataFromProvider();
						}

						// Now send the response to all of the pending handlers.
						synchronized (DeviceContactsManager.this) {
							for (Iterator<Handler> it = pendingHandlers
									.iterator(); it.hasNext();) {
								Handler tmpHandler = it.next();

								// Message what is 0 and obj is the list, which is null if the load
								// did not run.
								tmpHandler.sendMessage(Message.obtain(
										tmpHandler, 0, deviceContacts));

								it.remove();
							}
						}
					}
				})).start();
			} else {
				/*
				 * We'll get here if the contacts have already been loaded and
				 * so can be returned immediately, or if they can't be loaded
				 * (due to permissions not being granted).
				 */
				if (responseHandler != null) {
					// The reply carries null when permission is missing, otherwise the cached
					// list.
					responseHandler.sendMessage(Message.obtain(responseHandler,
							0, deviceContacts));
				}
			}
		} else {
			/*
			 * Add the response handler so that a response is sent when the
			 * thread finishes extracting the contact data from the provider.
			 */
			if (responseHandler != null) {
				pendingHandlers.add(responseHandler);
			}
		}
	}

	/**
	 * Given a phone number return the contact name associated with that number.
	 * 
	 * @param number
	 *            The phone number.
	 * @return The name of the contact associated with that number.
	 */
	public String determineDisplayNameForNumber(String number) {

		// Returns the first matching name, followed by a count of further matches, e.g. "Ann (+2)"
		// for three matches.
		if (number == null) {
			return null;
		}

		List<String> contactNames = getContactNames(number);

		boolean debugLog = DalApplication.DEBUG;
		if (debugLog) {
			String logMsg = "Contact names for " + number + " => "
					+ contactNames;
		}

		/*
		 * If no contact name was found and the number begins with a plus then
		 * try converting the number to get rid of the plus sign and then look
		 * it up.
		 */
		if ((contactNames == null || contactNames.size() == 0)
				&& number.startsWith("+")) {
			/*
			 * Repeat the check for contacts using the cleaned up number rather
			 * than the original one.
			 */
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				// On a miss for a "+" number, retries with the national number from the phone
				// number library, parsed with no default region.
				number = String.valueOf(phoneUtil.parse(number, null).getNationalNumber());

				contactNames = getContactNames(number);

				if (debugLog) {
					String logMsg = "Contact names for " + number + " => "
							+ contactNames;
				}
			} catch (NumberParseException ex) {
				if (DalApplication.DEBUG) {
					String logMsg = "NumberParseException in determineDisplayNameForNumber() "
							+ ex;
				}
			}
		}

		String displayName = null;

		if (contactNames != null && (contactNames.size() > 0)) {
			displayName = (String) contactNames.get(0);
			/*
			 * If there is more than one name that fits for the number then
			 * append the number of additional contacts.
			 */
			if (contactNames.size() > 1) {
				displayName += " (+" + (contactNames.size() - 1) + ")";
			}
		}

		return displayName;
	}

	/**
	 * Return the device contacts if it is not already flagged as loading
	 * 
	 * @return The device contacts if loaded otherwise null is returned.
	 */
	public synchronized List<DeviceContact> getContacts() {
		// Null while loading as well as before the first load.
		return (!loading && deviceContacts != null) ? deviceContacts : null;
	}

	/**
	 * Returns all of the email addresses for a device contact.
	 * 
	 * @param contactId
	 *            The ID of the device contact.
	 * @return All of the email addresses associated with the device contact.
	 */
	public List<DeviceContactEmail> getEmails(String contactId) {
		long time = System.currentTimeMillis();

		final String[] PROJECTION = {
				ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.ADDRESS,
				ContactsContract.CommonDataKinds.Email.TYPE,
				ContactsContract.CommonDataKinds.Email.LABEL };

		ContentResolver contentResolver = context.getContentResolver();

		// Queried on the calling thread with no cache; returns null if the query returns no
		// cursor.
		Cursor cursor = contentResolver.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				PROJECTION, ContactsContract.CommonDataKinds.Email.CONTACT_ID
						+ " = ?", new String[] { contactId }, null);

		if (DalApplication.DEBUG) {
			String logMsg = "Retrieving email addresses for device DeviceContact ID: "
					+ contactId;
		}

		List<DeviceContactEmail> contactEmails = null;

		if (cursor != null) {
			contactEmails = new ArrayList<DeviceContactEmail>();

			while (cursor.moveToNext()) {
				try {
					String address = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS));

					int type = cursor
							.getInt(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE));
					String typeStr = null;
					if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
						// For custom category get the value set in the contact
						// label field.
						typeStr = cursor
								.getString(cursor
										.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.LABEL));
					} else {
						// Otherwise get the category for the type value.
						// getTypeLabel() translates the integer type value to a
						// textual representation.
						typeStr = (String) ContactsContract.CommonDataKinds.Email
								.getTypeLabel(context.getResources(), type, "");
					}

					if (DalApplication.DEBUG) {
						String logMsg = " Email address: " + address
								+ " Label: " + typeStr;
					}

					/*
					 * Add the email address and label to a new DeviceContactEmail
					 * object that is added to the list to return to the
					 * caller. Don't include blank email addresses.
					 */
					if (address != null && address.length() > 0) {
						DeviceContactEmail contactEmail = new DeviceContactEmail(
								typeStr, address);

						contactEmails.add(contactEmail);
					}
				} catch (IllegalArgumentException ex) {
					// Skip rows with a missing column.
				}
			}

			cursor.close();
		}

		if (DalApplication.DEBUG) {
			String logMsg = "getContactEmails() time: "
					+ (System.currentTimeMillis() - time);
		}

		return contactEmails;
	}

	/**
	 * Return a list of contact names that match the incoming phone number.
	 * 
	 * @param number
	 *            The phone number.
	 * @return The list of contact names.
	 */
	public synchronized List<String> getContactNames(String number) {
		// Null until contacts are loaded, or after the observer drops the cache.
		if (number == null || numberToContacts == null) {
			return null;
		}

		// The key is built the same way as in indexContactNumbers so lookups match.
		String cleanPhoneNumber = nonDigits.matcher(number).replaceAll("");

		List<DeviceContact> contactsForNumber = numberToContacts
				.get(cleanPhoneNumber);

		if (contactsForNumber == null || (contactsForNumber.size() == 0)) {
			return null;
		}

		List<String> displayNames = new ArrayList<String>();
		for (DeviceContact contact : contactsForNumber) {
			displayNames.add(contact.getScreenName());
		}

		return displayNames;
	}

	/**
	 * Get the device contact ID from the lookup key.
	 * 
	 * @param lookupKey
	 *            The lookup key of the device contact.
	 * @return The corresponding device contact ID.
	 */
	public String getIdFromLookupKey(String lookupKey) {
		long time = System.currentTimeMillis();

		if (DalApplication.DEBUG) {
			String logMsg = "Retrieving contact ID from lookupKey: "
					+ lookupKey;
		}

		final String[] PROJECTION = { ContactsContract.Contacts._ID };

		String id = null;
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();

			Uri contactUri = Uri
					.withAppendedPath(
							ContactsContract.Contacts.CONTENT_LOOKUP_URI,
							lookupKey);

			Uri lookupUri = ContactsContract.Contacts.lookupContact(
					contentResolver, contactUri);

			cursor = contentResolver.query(lookupUri, PROJECTION, null, null,
					null);
			if (cursor != null) {
				// If several rows are returned, the last readable id wins.
				while (cursor.moveToNext()) {
					try {
						id = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

						if (DalApplication.DEBUG) {
							String logMsg = "id: " + id;
						}
					} catch (IllegalArgumentException ex) {
						// Skip rows with a missing column.
					}
				}
			}
		} catch (Exception ex) {
			// Lookup failures are logged and give a null id.
			Log.w(TAG, "Exception thrown in getIdFromLookupKey()", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (DalApplication.DEBUG) {
			String logMsg = "getIdFromLookupKey() time: "
					+ (System.currentTimeMillis() - time);
		}

		return id;
	}

	/**
	 * Return the telephone numbers of every device contact. If a device
	 * contact has more than one telephone number then it contributes each of
	 * them to the list.
	 * 
	 * @return The list of all telephone numbers for every device contact in the
	 *         order in which the device contacts appear in the contacts list,
	 *         sorted by name, and with each contact's numbers listed next to
	 *         each other. If the contacts are loading or have not been loaded
	 *         then null is returned.
	 */
	public synchronized List<String> getAllPhoneNumbers() {
		List<String> phoneNumbers = null;

		if (!loading && deviceContacts != null) {
			phoneNumbers = new ArrayList<String>();

			for (DeviceContact deviceContact : deviceContacts) {
				for (DeviceContactPhone contactPhone : deviceContact
						.getNumbers()) {
					phoneNumbers.add(contactPhone.getNumber());
				}
			}
		}

		return phoneNumbers;
	}

	/**
	 * Loop through all device contacts determining those that link to a
	 * DalContact based on a mapping from the caller ID phone number of the
	 * DalContact to the phone number of the device contact and push the
	 * result out to each of the phone numbers associated with each device
	 * contact.
	 */
	public synchronized void resetAllLinkedDalContacts() {
		long time = System.currentTimeMillis();

		if (deviceContacts != null) {
			/*
			 * Get the saved DalContacts.
			 */
			DalContacts dalContacts = ContactManager.getInstance(context)
					.loadSavedContacts();

			for (DeviceContact deviceContact : deviceContacts) {
				/*
				 * See if there is a DalContact that already has a caller ID
				 * linking to this phone number.
				 */
				for (DeviceContactPhone devicePhone : deviceContact
						.getNumbers()) {
					String devicePhoneNumber = devicePhone.getNumber();

					if (devicePhoneNumber != null) {
						String cleanPhoneNumber = nonDigits
								.matcher(devicePhoneNumber).replaceAll("");
						// Links that no longer match are cleared to null, not left unchanged.
						Contact matchingDalContact = dalContacts == null ? null
								: dalContacts.findByPhoneNumber(cleanPhoneNumber);

						/*
						 * Set the linked DalContact field of the DeviceContactPhone to
						 * the ID of the matching DalContact device contact.
						 */
						devicePhone
								.setLinkedDalContactId(matchingDalContact == null ? null
										: matchingDalContact.getId());
					}
				}
			}
		}

		if (DalApplication.DEBUG) {
			String logMsg = "resetAllLinkedDalContacts() time: "
					+ (System.currentTimeMillis() - time);
		}
	}
}
