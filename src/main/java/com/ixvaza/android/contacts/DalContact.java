/*
 * One contact of the service's own address book, shown as a list row and passed between screens as
 * a Serializable extra. Its ID prefix decides its kind: "u" marks a user, "x" an external entry,
 * and any other ID is temporary. The static checks and the instance wrappers apply these rules
 * without regard to case, and getViewType uses them to choose the row layout. Favourites are read
 * and changed through FavouritesManager by ID. Phones are added one at a time with addPhone, and
 * bindView, getPhoneNumbers and getCallerIdNumber read them.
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

import androidx.fragment.app.FragmentActivity;

import com.ixvaza.android.R;
import com.ixvaza.android.contact.ui.ContactDialogFragment;
import com.ixvaza.android.contact.ui.DalContactActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represents one contact in a list.
 */
public class DalContact extends Contact implements Serializable {

    private static final long serialVersionUID = 2955819524514902622L;

    private String mFirstName;
    private String mLastName;
    private String mCompanyName;
    private String mEmailAddress;
    private List<DalContactPhone> mPhoneNumbers;

    public DalContact(final String id,
                      final String firstName,
                      final String lastName,
                      final String screenName,
                      final String emailAddress) {

        super(id, screenName);
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mEmailAddress = emailAddress;
        this.mCompanyName = "";
        this.mPhoneNumbers = null;
    }

    public static boolean hasExternalPrefix(final String id) {
        // Lower-casing with Locale.US keeps the prefix test independent of the device language, so
        // "X12" and "x12" both match.
        return id != null && id.toLowerCase(Locale.US).startsWith("x");
    }

    public static boolean isDalId(final String id) {
        // User ("u") and external ("x") IDs are the service's own IDs.
        return id != null && (id.toLowerCase(Locale.US).startsWith("u") || hasExternalPrefix(id));
    }

    public static boolean isDefaultContact(final String id) {
        // External contacts come with the address book and get no roster entry.
        return hasExternalPrefix(id);
    }

    public static boolean isReadOnlyEntity(final String id) {
        // External entities can't be written to.
        return hasExternalPrefix(id);
    }

    public boolean isShared() {
        // Any contact that is not external shares presence through the roster.
        return !isExternalId();
    }

    public boolean isTemporary() {
        // True when the ID starts with neither "u" nor "x", in either case; a null ID given to the
        // constructor becomes "" and so counts as temporary.
        return !isDalId(getId());
    }

    public boolean isDalUser() {
        return isUserId();
    }

    public String getJid() {
        // Chat addresses a contact by its ID; the domain is added where the stanza is built.
        return getId();
    }

    public boolean isUserIdPrefixed() {
        // Checking the length first keeps substring(0, 1) from throwing on an empty ID; for any
        // non-null ID the result equals isUserId.
        return getId() != null && getId().length() > 0 && getId().substring(0, 1).equalsIgnoreCase("u");
    }

    public boolean isUserId() {
        final String userId = getId();
        return userId != null && userId.toLowerCase(Locale.US).startsWith("u");
    }

    public boolean isExternalId() {
        return hasExternalPrefix(getId());
    }

    public void deleteFromStore(final Context context) {
        // Calls removeDalFavourite, not the Async variant that removeFromFavourites uses.
        FavouritesManager.getInstance(context).removeDalFavourite(getId());
    }

    public void setCompanyName(final String companyName) {
        this.mCompanyName = companyName;
    }

    // 1: row with logo, 0: row without logo.
    @Override
    public int getViewType() {
        // Example: "u7" and "X9" give 1, the logo row, while "tmp1" gives 0.
        return isUserId() || isExternalId()
                ? 1
                : 0;
    }

    @Override
    public View bindView(final Context context, final View convertView, final ViewGroup parent) {

        final int viewType = getViewType();

        View retView;
        ViewHolder holder;

        // A new row is inflated for its view type, and its views are looked up once and stored as
        // the tag. A recycled convertView is expected to carry such a tag and a layout of the same
        // type.
        if (convertView == null) {

            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            retView = viewType == 1
                    ? inflater.inflate(R.layout.contacts_row_with_logo, parent, false)
                    : inflater.inflate(R.layout.contacts_row_no_logo, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) retView.findViewById(R.id.contactNameTextView);
            holder.infoView = (TextView) retView.findViewById(R.id.contactInfoTextView);

            retView.setTag(holder);
        }
        else {
            retView = convertView;
            holder = (ViewHolder) retView.getTag();
        }

        // findViewById returns null when the inflated layout has no such view, so each text view
        // is set only if it was found.
        if (holder.nameView != null) {
            final String nameText = getScreenName();
            holder.nameView.setText(nameText != null ? nameText : "");
        }

        if (holder.infoView != null) {
            String infoText = null;
            // Logo rows show the caller-ID number, falling back to the email when there is none or
            // it is empty. Other rows show the first phone's number, and a contact without phones
            // gets blank text.
            if (viewType == 1) {
                infoText = getCallerIdNumber();
                if (infoText == null || infoText.length() <= 0) {
                    infoText = getEmailAddress();
                }
            } else {
                if (this.mPhoneNumbers != null && this.mPhoneNumbers.size() > 0) {
                    final DalContactPhone phone = this.mPhoneNumbers.get(0);
                    if (phone.getNumber() != null) {
                        infoText = phone.getNumber();
                    }
                }
            }
            holder.infoView.setText(infoText != null ? infoText : "");
        }

        return retView;
    }

    @Override
    public void addToFavourites(final Context context) {
        FavouritesManager.getInstance(context).addDalFavouriteAsync(getId());
    }

    @Override
    public void removeFromFavourites(final Context context) {
        FavouritesManager.getInstance(context).removeDalFavouriteAsync(getId());
    }

    @Override
    public ArrayList<String> getPhoneNumbers() {

        // Stays null when no phone has a non-empty number, so callers get null rather than an
        // empty list.
        ArrayList<String> phones = null;

        if (mPhoneNumbers != null) {
            for (final DalContactPhone phone : mPhoneNumbers) {
                if (!TextUtils.isEmpty(phone.getNumber())) {
                    if (phones == null) {
                        phones = new ArrayList<>();
                    }
                    phones.add(phone.getNumber());
                }
            }
        }

        return phones;
    }

    @Override
    public boolean isFavourite(final Context context) {
        boolean isFav = false;
        FavouritesManager mgr = FavouritesManager.getInstance(context);
        isFav = mgr.isDalFavourite(this.getId());
        return isFav;
    }

    @Override
    public void openContact(Activity activity) {
        // Show this contact's details on a page.
        Intent intent = new Intent(activity, DalContactActivity.class);
        // The contact travels as a Serializable extra, which needs every field, including the
        // phone list and its DalContactPhone items, to be serializable.
        intent.putExtra("contact", this);
        activity.startActivity(intent);
    }

    @Override
    public void showOptions(Activity activity) {
        // The cast requires the activity to be a FragmentActivity; a plain Activity throws
        // ClassCastException here.
        ContactDialogFragment.newInstance(this).show(((FragmentActivity) activity).getSupportFragmentManager(),
                "dal_contact_dialog_fragment");
    }

    public void addPhone(DalContactPhone phone) {
        // The list is created on the first add, so mPhoneNumbers is null for a contact without
        // phones; the readers here check for that, and getPhones returns the null.
        if (this.mPhoneNumbers == null) {
            this.mPhoneNumbers = new ArrayList<>();
        }
        this.mPhoneNumbers.add(phone);
    }

    public String getCallerIdNumber() {
        if (this.mPhoneNumbers != null) {
            // Returns the first phone flagged as caller ID, in the order the phones were added, or
            // null if none is flagged.
            for (final DalContactPhone phone : this.mPhoneNumbers) {
                if (phone.isCallerId()) {
                    return phone.getNumber();
                }
            }
        }

        return null;
    }

    public String getCompanyName() {
        return this.mCompanyName;
    }

    public String getEmailAddress() {
        return this.mEmailAddress;
    }

    public String getFirstName() {
        return this.mFirstName;
    }

    public String getLastName() {
        return this.mLastName;
    }

    public List<DalContactPhone> getPhones() {
        // Returns the stored list itself, not a copy, so changes made through it show in this
        // contact; it is null before the first addPhone.
        return this.mPhoneNumbers;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Multi-line dump for debugging; the phone list prints through each DalContactPhone's own
        // toString.
        sb.append("\nmId:           ").append(getId());
        sb.append("\nmScreenName:   ").append(getScreenName());
        sb.append("\nmFirstName:    ").append(mFirstName);
        sb.append("\nmLastName:     ").append(mLastName);
        sb.append("\nmEmailAddress: ").append(mEmailAddress);
        sb.append("\nmCompanyName:  ").append(mCompanyName);
        sb.append("\nmPhoneNumbers: ").append(mPhoneNumbers);
        return sb.toString();
    }
}
