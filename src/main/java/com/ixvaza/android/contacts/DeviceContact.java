/*
 * A device phone-book contact with a lookup key and a list of phone entries, plugged into the
 * list, favourites and navigation hooks of its Contact base. Numbers arrive through addNumber,
 * which skips duplicates using DeviceContactPhone equality. Whether any number carries a linked id
 * decides the row layout in bindView, and getLinkedNumbers returns those numbers. Favourites calls
 * are handed to FavouritesManager, keyed by the contact id. Opening the card passes the contact
 * itself as an intent extra.
 */
package com.ixvaza.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvaza.android.R;
import com.ixvaza.android.contact.ui.ContactOptionsDialogFragment;
import com.ixvaza.android.contact.ui.DevContactActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a contact in the device contacts List. 
 * @class DeviceContact
 */
public class DeviceContact extends Contact {
	
	private static final long serialVersionUID = -943285816306193425L;
	
	private String mLookupKey;
	private List<DeviceContactPhone> mNumbers;
	
	public DeviceContact(String id, String screenName, String lookupKey) {
		super(id, screenName);
		// A null lookup key is stored as an empty string, so addToFavourites never passes null.
		mLookupKey = lookupKey != null ? lookupKey : "";
		// The list starts empty, and addNumber is the only shown way to fill it.
		mNumbers = new ArrayList<DeviceContactPhone>(1);
	}

	/**
	 * Returns true at the first number with a linked id; an empty list gives false.
	 */
	private boolean hasLinkedNumber() {
		
		if (null != mNumbers) {
			for (DeviceContactPhone n : mNumbers) {
				if (null != n.getLinkedDalContactId()) {
					return true;
				}
			}			
		}
		return false;
	}
	
	@Override
	public int getViewType() {
		// 1 selects the row layout with the logo and 0 the plain one; bindView reuses a recycled
		// view without checking its layout, so a reused view must come from a row of the same
		// type.
		return hasLinkedNumber() ? 1 : 0;
	}
	
	@Override
	public View bindView(Context context, View view, ViewGroup parent) {

		int viewType = getViewType();
		ViewHolder holder;
		
		if (view == null) {
			
			// Inflates only when there is no view to reuse; the holder stored in the tag caches
			// both TextViews, so later binds skip findViewById.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = viewType == 1 ? inflater.inflate(R.layout.contacts_row_with_logo, parent, false) : inflater.inflate(R.layout.contacts_row_no_logo, parent, false);	
			
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.contactNameTextView);
			holder.infoView = (TextView) view.findViewById(R.id.contactInfoTextView);
			
			view.setTag(holder);
		} else {			
			holder = (ViewHolder) view.getTag();
		}

		/* Set layout contents */
		if (holder.nameView != null) {
			String sn = getScreenName();
			holder.nameView.setText(sn != null ? sn : "");
		}

		// Shows only the first number in insertion order: with "555" added before "777" the row
		// shows "555", and with no numbers it shows empty text.
		if (holder.infoView != null) {

			/* Choose the first phone number */
			String num = null;
			if (mNumbers != null && mNumbers.size() > 0) {
				DeviceContactPhone phone = mNumbers.get(0);
				
				num = (phone.getNumber() != null) ? phone.getNumber() : null;
			}
			holder.infoView.setText(num != null ? num : "");		
		}
		
		return view;
	}
	
	@Override
	public void addToFavourites(Context c) {
		FavouritesManager.getInstance(c).addDevFavouriteAsync(getId(), mLookupKey);
	}
	
	@Override
	public void removeFromFavourites(Context c) {
		FavouritesManager.getInstance(c).removeDevFavouriteAsync(getId());
	}
	
	@Override
	public ArrayList<String> getPhoneNumbers() {

		// Skips empty numbers and stays null unless at least one number is non-empty, so callers
		// get null rather than an empty list; for "" and "123" the result is ["123"].
		ArrayList<String> result = null;
		
		if (mNumbers != null) {
			for (DeviceContactPhone phone : mNumbers) {
				if (!TextUtils.isEmpty(phone.getNumber())) {
					if (null == result) {
						result = new ArrayList<String>();
					}
					result.add(phone.getNumber());
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isFavourite(Context c) {
		return FavouritesManager.getInstance(c).isDevFavourite(getId());
	}
	
	@Override
	public void openContact(Activity activity) {
		
		/* Show DevContactActivity (contact card) */
		Intent cardIntent = new Intent(activity, DevContactActivity.class);
		cardIntent.putExtra("contact", this);
		activity.startActivity(cardIntent);
	}
	
	@Override
	public void showOptions(Activity activity) {
		
		ContactOptionsDialogFragment dialogFragment = ContactOptionsDialogFragment.newInstance(this);
		// Throws ClassCastException unless the activity is a FragmentActivity.
		androidx.fragment.app.FragmentActivity fm = (androidx.fragment.app.FragmentActivity) activity;
		dialogFragment.show(fm.getSupportFragmentManager(), "dev_contact_dialog_fragment");
	}
	
	public void addNumber(String label, String number) {
		
		// Duplicates are found by DeviceContactPhone.equals, so "(555) 12" and "55512" under the
		// same label are kept once, but one number under two labels is kept twice.
		DeviceContactPhone n = new DeviceContactPhone(label, number);
		if (!mNumbers.contains(n)) {
			mNumbers.add(n);
		}
	}
	
	/**
	 * 
	 * @return All linked numbers or null if none.
	 */
	public List<DeviceContactPhone> getLinkedNumbers() {

		// Stays null when no number is linked, matching the documented return.
		List<DeviceContactPhone> result = null;
		
        if (mNumbers != null) {
			
            for (DeviceContactPhone n : mNumbers) {
				
				if (n.getLinkedDalContactId() != null) {
					
					if (result == null) {
						result = new ArrayList<DeviceContactPhone>();
					}
					
					result.add(n);
				}
			}
		}

		return result;
	}

	/**
	 * 
	 * @return List of DeviceContactPhone objects
	 */
	public List<DeviceContactPhone> getNumbers() {
		// Returns the live list, not a copy, so changes made by the caller alter this contact.
		return mNumbers;
	}
	
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		
		result.append("\nmId:         " + getId() + "\n");
		result.append("mScreenName: " + getScreenName() + "\n");
		result.append("mNumbers:    " + mNumbers);
		
		return result.toString();		
	}

}
