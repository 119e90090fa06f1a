/*
 * Parses an address-book private-data element into a DalContacts collection by walking pull-parser
 * events. parsePrivateData loops until the closing addressbook tag and passes each contact start
 * tag to parseContact. parseContact in turn passes each phonenumber inside phonenumbers to
 * parsePhone. Each nested loop consumes events up to its own end tag, so the shared parser returns
 * to the caller just past that element. Events for tags that none of the loops recognise pass
 * through without effect.
 */
package com.ixvaza.android.contacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddressBookIqParser implements org.jivesoftware.smackx.iqprivate.provider.PrivateDataProvider {
	private DalContact parseContact(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Stays null unless a non-empty id is read; the other fields default to empty strings when
		// their tags are missing.
		DalContact contact = null;

		String id = "";
		String firstname = "";
		String lastname = "";
		String screenname = "";
		String email = "";
		String companyname = "";
		// Created only when the first valid phone is parsed, so a contact without phones never
		// allocates a list.
		List<DalContactPhone> phoneNumbers = null;

		boolean finishedContact = false;
		while (!finishedContact) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("id".equals(parser.getName())) {
					// nextText leaves the parser on this field's end tag, so the next call to
					// next() moves past it and the field's end tag never reaches the END_TAG case.
					id = parser.nextText();
				} else if ("screenname".equals(parser.getName())) {
					screenname = parser.nextText();
				} else if ("firstname".equals(parser.getName())) {
					firstname = parser.nextText();
				} else if ("lastname".equals(parser.getName())) {
					lastname = parser.nextText();
				} else if ("email".equals(parser.getName())) {
					email = parser.nextText();
				} else if ("company".equals(parser.getName())) {
					companyname = parser.nextText();
				} else if ("phonenumbers".equals(parser.getName())) {
					boolean finishedPhoneNumbers = false;
					// Consumes events until the closing phonenumbers tag; parsePhone itself
					// consumes everything through each closing phonenumber tag.
					while (!finishedPhoneNumbers) {
						int phoneEventType = parser.next();
						if ((phoneEventType == XmlPullParser.START_TAG) && "phonenumber".equals(parser.getName())) {
							DalContactPhone contactPhone = parsePhone(parser);
							if (contactPhone != null) {
								if (phoneNumbers == null) {
									phoneNumbers = new ArrayList<DalContactPhone>();
								}
								phoneNumbers.add(contactPhone);
							}
						} else if ((phoneEventType == XmlPullParser.END_TAG) && "phonenumbers".equals(parser.getName())) {
							finishedPhoneNumbers = true;
						}
					}
				}

				break;
			case XmlPullParser.END_TAG:
				if ("contact".equals(parser.getName())) {
					finishedContact = true;
				}
				break;
			}
		}

		// A contact with a name but no id, or an empty id, yields null, and parsePrivateData skips
		// it.
		if (!id.equals("")) {
			contact = new DalContact(id, firstname, lastname, screenname, email);
			contact.setCompanyName(companyname);

			if (phoneNumbers != null) {
				for (DalContactPhone phoneNumber : phoneNumbers) {
					contact.addPhone(phoneNumber);
				}
			}
		}

		return contact;
	}
	
	/**
	 * Expects the parser to sit on the phonenumber start tag, so its attributes are read before
	 * the parser advances.
	 */
	private DalContactPhone parsePhone(XmlPullParser parser) throws IOException, XmlPullParserException {
		DalContactPhone contactPhone = null;
		
		boolean callerid = false;
		int numAttrs = parser.getAttributeCount();
		if (numAttrs > 0) {
			String callerIdStr = parser.getAttributeValue(null, "caller_id");
			if (callerIdStr != null) {
				// Accept "t" as shorthand for "true".
				if (callerIdStr.equalsIgnoreCase("t")) {
					callerIdStr = "true";
				}
				// Any value other than "t" or a case-insensitive "true" gives false; for example,
				// "yes" gives false.
				callerid = Boolean.parseBoolean(callerIdStr);
			}
		}
		String description = "";
		String number = "";
		String shortcode = "";

		boolean finishedPhonenumber = false;
		while (!finishedPhonenumber) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("description".equals(parser.getName())) {
					description = parser.nextText();
				} else if ("number".equals(parser.getName())) {
					number = parser.nextText();
				} else if ("abbr".equals(parser.getName())) {
					shortcode = parser.nextText();
				}

				break;
			case XmlPullParser.END_TAG:
				if ("phonenumber".equals(parser.getName())) {
					finishedPhonenumber = true;
				}
				break;
			}
		}

		// A phone with no number, or an empty number, is dropped by returning null.
		if (number.length() > 0) {
			contactPhone = new DalContactPhone(description, number, shortcode, callerid);
		}

		return contactPhone;
	}
	
	@Override
	public org.jivesoftware.smackx.iqprivate.packet.PrivateData parsePrivateData(XmlPullParser parser) throws IOException, XmlPullParserException {
		DalContacts contacts = new DalContacts();

		boolean finishedAddressBook = false;
		while (!finishedAddressBook) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("contact".equals(parser.getName())) {
					DalContact contact = parseContact(parser);
					if (contact != null) {
						if (contact.getId() != null) {
							// Contacts are added in the order they appear in the document.
							contacts.add(contact);
						}
					}
				}

				break;
			case XmlPullParser.END_TAG:
				if ("addressbook".equals(parser.getName())) {
					finishedAddressBook = true;
				}

				break;
			}
		}

		return contacts;
	}
}
