package com.ixvaza.android.contacts;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;

/**
 * Private data representing a collection of contacts.
 * <br />
 * The implementation builds XML in the following format:
 * <br />
 * <pre> {@code
 *   <addressbook xmlns="addressbook:contacts">
 *     <contacts>
 *       <contact>
 *         <id>x223344</id>
 *         <screenname>User 1</screenname>
 *         <firstname>John</firstname>
 *         <lastname>Doe</lastname>
 *         <company>Example Ltd.</company>
 *         <email>xxx@example.org</email>
 *         <phonenumbers>
 *           <phonenumber>
 *             <description>Landline_office</description>
 *             <number>0411222333</number>
 *             <abbr>LO</abbr>
 *           </phonenumber>
 *           <phonenumber>
 *             <description>Mobile_office</description>
 *             <number>0412556667</number>
 *             <abbr>MO</abbr>
 *           </phonenumber>
 *         </phonenumbers>
 *       </contact>
 *       <contact>
 *         <id>x999888</id>
 *         <screenname>User 2</screenname>
 *         <firstname>Jack</firstname>
 *         <lastname>Doe</lastname>
 *         <company></company>
 *         <email></email>
 *         <phonenumbers>
 *           <phonenumber caller_id="true">
 *             <description>Mobile_Mobile</description>
 *             <number>0425555558</number>
 *             <abbr>MO</abbr>
 *           </phonenumber>
 *         </phonenumbers>
 *       </contact>
 *     </contacts>
 *   </addressbook>
 * }</pre>
 */
public class DalContacts implements PrivateData, Serializable {

    private static final long serialVersionUID = -6477564778479100373L;

    private static final Pattern NON_DIGITS = Pattern.compile("\\D");

    private Map<String, DalContact> mContacts = new LinkedHashMap<String, DalContact>();

    /**
     * Add a new contact.
     * @param contact A non-null DalContact object with a non-empty ID.
     * @return True if the contact was properly added otherwise false, e.g., the
     * contact or its ID was null.
     */
    public boolean add(final DalContact contact) {

        // The literal string "null" is also rejected as an ID.
        if (contact == null || contact.getId() == null || contact.getId().equals("") || contact.getId().equals("null")) {
            return false;
        }

        // A second contact with the same ID replaces the first but keeps its place in the
        // insertion order.
        this.mContacts.put(contact.getId(), contact);

        return true;
    }

    public boolean containsContact(final String id) {
        if (mContacts.containsKey(id))
            return true;
        return false;
    }

    public String findContactId(final List<String> userIds) {
        for (final String userId : userIds) {
            if (mContacts.containsKey(userId)) {
                return userId;
            }
        }
        return null;
    }

    public DalContact findByPhoneNumber(final String callerId) {

        try {

            for (final DalContact contact :  mContacts.values()) {

                // Only user-ID contacts are matched, and only their caller-ID phones are checked.
                if (contact.isUserIdPrefixed()) {

                    final List<DalContactPhone> phones = contact.getPhones();
                    if (phones != null) {

                        for (final DalContactPhone phone : phones) {

                            if (phone.isCallerId() && phone.getNumber() != null) {

                                // If phone.getNumber() (with non-digits removed) contains callerId then we have a match.
                                if (NON_DIGITS.matcher(phone.getNumber()).replaceAll("").contains(callerId))
                                    return contact;
                            }
                        }
                    }
                }
            }

            return null;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Retrieve a stored contact for the specified contact ID.
     * @param contactId An ID for a contact.
     * @return A valid contact object corresponding to the ID. Null otherwise,
     * for example, if the ID was not found.
     */
    public DalContact getContact(final String contactId) {
        return this.mContacts.get(contactId);
    }

    public int size() {
        return this.mContacts.size();
    }

    /**
     * Get all the contacts currently held.
     * @return Non-null unmodifiable map of contact-owned user IDs mapped to a
     * DalContact object.
     */
    public Map<String, DalContact> getAll() {
        return Collections.unmodifiableMap(this.mContacts);
    }


    public DalContact remove(final String contactId) {
        return this.mContacts.remove(contactId);
    }

    @Override
    public String getElementName() {
        return "addressbook";
    }

    @Override
    public String getNamespace() {
        return "addressbook:contacts";
    }

    @Override
    public String toXML() {

        final StringBuilder sb = new StringBuilder();

        sb.append("<addressbook xmlns=\"addressbook:contacts\">");
        sb.append("<contacts>");

        // Contacts are written in the order they were added, because the map is a LinkedHashMap.
        for (final DalContact contact : this.mContacts.values()) {

            sb.append("<contact>");

            // Core information.
            sb.append("<id>").append(StringUtils.escapeForXml(contact.getId())).append("</id>");
            sb.append("<screenname>").append(StringUtils.escapeForXml(contact.getScreenName())).append("</screenname>");
            sb.append("<firstname>").append(StringUtils.escapeForXml(contact.getFirstName())).append("</firstname>");
            sb.append("<lastname>").append(StringUtils.escapeForXml(contact.getLastName())).append("</lastname>");
            sb.append("<company>").append(StringUtils.escapeForXml(contact.getCompanyName())).append("</company>");
            sb.append("<email>").append(StringUtils.escapeForXml(contact.getEmailAddress())).append("</email>");

            // Phone numbers.
            sb.append("<phonenumbers>");
            if (contact.getPhones() != null) {
                for (final DalContactPhone phone : contact.getPhones()) {

                    sb.append("<phonenumber");
                    if (phone.isCallerId())
                        sb.append(" caller_id=\"true\"");
                    sb.append(">");

                    sb.append("<description>").append(StringUtils.escapeForXml(phone.getDescription())).append("</description>");
                    sb.append("<number>").append(StringUtils.escapeForXml(phone.getNumber())).append("</number>");
                    sb.append("<abbr>").append(StringUtils.escapeForXml(phone.getAbbr())).append("</abbr>");

                    sb.append("</phonenumber>");
                }
            }

            sb.append("</phonenumbers>");

            sb.append("</contact>");
        }

        sb.append("</contacts>");
        sb.append("</addressbook>");

        return sb.toString();
    }

    @Override
    public String toString() {
        return "Contacts: (" + this.mContacts.size() + ")";
    }

}
