/*
 * Mutable record for one caller-ID lookup entry, holding a contact ID, a name, a caller ID and an
 * added flag; the name can only be read back through toString.
 */
package com.ixvaza.android.contacts;

public class CallerIdRecord {

	private boolean added;
	private String callerId;
	private String contactId;
	private String name;
	
	public boolean isAdded() {
		return added;
	}
	
	public String getCallerId() {
		return callerId;
	}
	
	public String getContactId() {
		return contactId;
	}
	
	public void setAdded(boolean added) {
		this.added = added;
	}
	
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}
	
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		
		// Prints one m-prefixed label per field, one per line; a string field that was never set
		// shows as "null".
		result.append("mContactId: " + contactId + "\n");
		result.append("mName:      " + name + "\n");
		result.append("mCallerId:  " + callerId + "\n");
		result.append("mAdded:     " + added);
		
		return result.toString();
	}
}
