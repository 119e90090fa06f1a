/*
 * Plain mutable holder for an XMPP user name, JID, nickname and email address. It does no
 * validation or normalisation, and every field stays null until its setter is called.
 */
package com.ixvaza.android.contacts;

public class XmppContact {
	
	private String mXmppUserName;
	private String mJid;
	private String mNickname;
	private String mEmail;

	public String getEmail() {
		return mEmail;
	}

	public String getJid() {
		return mJid;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getXmppUserName() {
		return mXmppUserName;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setJid(String jid) {
		mJid = jid;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public void setXmppUserName(String xmppUserName) {
		mXmppUserName = xmppUserName;
	}

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		// Prints one m-prefixed label per field, one per line, and unset fields show as "null".
		result.append("mXmppUserName: " + mXmppUserName + "\n");
		result.append("mJid:          " + mJid + "\n");
		result.append("mNickname:     " + mNickname + "\n");
		result.append("mEmail:        " + mEmail);

		return result.toString();
	}	

}
