/*
 * Serializable pair of a label and an email address; null inputs become empty strings, so neither
 * getter returns null.
 */
package com.ixvaza.android.contacts;

import java.io.Serializable;

/**
 * Represents an email belonging to some contact.
 * @class DeviceContactEmail
 */
public class DeviceContactEmail implements Serializable {

	private static final long serialVersionUID = -810372404434681692L;
	
	private String mLabel;
	private String mAddress;

	public DeviceContactEmail(String label, String address) {
		mLabel = label != null ? label : "";
		mAddress = address != null ? address : "";
	}

	public String getAddress() {
		return mAddress;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	@Override
	public String toString() {
		
		StringBuilder s = new StringBuilder();
		s.append("[");
		s.append("mLabel: " + mLabel);
		s.append(", ").append(mAddress).append("]");
		
		return s.toString();
	}

}
