/*
 * A labelled phone number that can carry the id of a linked contact. Equality and hashing ignore
 * that link and every non-digit character in the number, which lets DeviceContact.addNumber drop
 * numbers that differ only in formatting.
 */
package com.ixvaza.android.contacts;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a phone number belonging to some contact.
 * @class DeviceContactPhone
 */
public class DeviceContactPhone implements Serializable  {

	private static final long serialVersionUID = 5022436864358593968L;
	
	/**
	 * Matches one non-digit character at a time; replacing every match with "" leaves only the
	 * digits.
	 */
	private static Pattern nonDigitPattern = Pattern.compile("\\D"); 

	private String mLabel;
	private String mNumber;
	private String mLinkedDalContactId;
	
	public DeviceContactPhone(String label, String number) {
		mLabel = label != null ? label : "";
		mNumber = number != null ? number : "";
		// Every phone starts unlinked and is linked only through the setter.
		mLinkedDalContactId = null;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	public String getLinkedDalContactId() {
		return mLinkedDalContactId;
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	public void setLinkedDalContactId(String linkedDalContactId) {
		mLinkedDalContactId = linkedDalContactId;
	}

	/*
	 * We want to disregard non-digit characters
	 */
	@Override
	public boolean equals(Object o) {
		
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof DeviceContactPhone)) {
			return false;
		}

		DeviceContactPhone other = (DeviceContactPhone) o;
		
		String thisNumber = nonDigitPattern.matcher(mNumber).replaceAll(""), otherNumber = nonDigitPattern.matcher(other.mNumber).replaceAll("");
		// For example, "+1 (555) 010" and "1555010" are equal under the same label but not under
		// different labels.
		return (mLabel.equals(other.mLabel) && thisNumber.equals(otherNumber));
	}

	@Override
	public int hashCode() {
		
		int result = 1;
		
		result = (31 * result) + mLabel.hashCode();
		// Hashes the same stripped digits that equals compares, so equal phones always get equal
		// hash codes.
		result = (31 * result) + nonDigitPattern.matcher(mNumber).replaceAll("").hashCode();
		
		return result;
	}
	
}
