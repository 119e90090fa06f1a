/*
 * Shows a list dialog of actions for one device contact, with each section switched on by a bit in
 * the options argument: a favourites toggle, one call row per phone that has a number, and a
 * view-contact row. onCreateDialog reads the contact and options from the arguments and builds the
 * row texts in that order. It keeps the list of shown phones in step with the call rows. A click
 * is routed by comparing the row text with the resource strings, and a phone row is found by
 * subtracting the favourites offset from its index. Calls go to the host activity, which onAttach
 * requires to implement OnCallListener.
 */
package com.ixvaza.android.contact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.DeviceContact;
import com.ixvaza.android.contacts.DeviceContactPhone;
import com.ixvaza.android.util.OnCallListener;

import java.util.ArrayList;
import java.util.List;

public class ContactOptionsDialogFragment extends DialogFragment {

    private static final String TAG = ContactOptionsDialogFragment.class.getSimpleName();

    private OnCallListener callListener;

    // Option bits: 1 = favourites, 2 = phone calls, 4 = view contact.
    public static ContactOptionsDialogFragment newInstance(final DeviceContact devContact) {
        // 15 sets the favourites, phone and view-contact bits, so every section this dialog builds
        // is shown.
        return newInstanceWithOptions(devContact, 15);
    }

    public static ContactOptionsDialogFragment newInstanceWithOptions(
            final DeviceContact devContact,
            final int options) {

        final ContactOptionsDialogFragment f = new ContactOptionsDialogFragment();

        final Bundle args = new Bundle();
        args.putSerializable("devContact", devContact);
        args.putInt("options", options);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Relies on the arguments stored by newInstanceWithOptions; getArguments() returns null
        // for a fragment made any other way.
        final DeviceContact contact = (DeviceContact) getArguments().getSerializable("devContact");
        final int options = getArguments().getInt("options");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        final String contactName = contact.getScreenName();
        // A title is only set for a non-empty name; otherwise the dialog shows just its rows.
        if (contactName != null && contactName.length() > 0)
            dialogBuilder.setTitle(contactName);

        final List<String> textItems = new ArrayList<>();
        final List<DeviceContactPhone> shownPhones = new ArrayList<>();
        // Counts the rows placed before the first phone row: 1 when the favourites row is shown,
        // else 0.
        int phonesAddedOffset = 0;

        if ((options & 1) == 1) {
            if (contact.isFavourite(getActivity())) {
                textItems.add(getString(R.string.remove_from_favourites_text));
            } else {
                textItems.add(getString(R.string.add_to_favourites_text));
            }
            phonesAddedOffset = 1;
        }

        if ((options & 2) == 2) {
            final List<DeviceContactPhone> phones = contact.getNumbers();
            if (phones != null) {
                for (final DeviceContactPhone phone : phones) {
                    final String phoneNumber = phone.getNumber();
                    // Phones with a null or empty number get no row, so the phones that do get a
                    // row are kept in shownPhones in row order.
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.pstn_call));
                        sb.append(" ");
                        final String phoneType = phone.getLabel();
                        if (phoneType != null && phoneType.length() > 0) {
                            sb.append(phoneType);
                            sb.append(" ");
                        }
                        sb.append(phoneNumber);
                        textItems.add(sb.toString());
                        shownPhones.add(phone);
                    }
                }
            }
        }

        if ((options & 4) == 4) {
            textItems.add(getString(R.string.view_contact));
        }

        // The click listener captures this array, so the index it is given maps straight back to
        // the row text.
        final String items[] = textItems.toArray(new String[textItems.size()]);
        // Copied into a final local because the anonymous listener below can only capture
        // effectively final variables.
        final int phonesOffset = phonesAddedOffset;

        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final String item = items[which];

                // Rows are told apart by their text, so a row that matches none of the named
                // strings is handled as a phone row.
                if (item.equals(getString(R.string.add_to_favourites_text))) {
                    contact.addToFavourites(getActivity());
                }
                else if (item.equals(getString(R.string.remove_from_favourites_text))) {
                    contact.removeFromFavourites(getActivity());
                }
                else if (item.equals(getString(R.string.view_contact))) {
                    Intent intent = new Intent(getActivity(), DevContactActivity.class);
                    intent.putExtra("contact", contact);
                    getActivity().startActivity(intent);
                }
                else if (!item.equals(getString(R.string.delete_contact))) {
                    // Remaining phone numbers.
                    final int phonesIndex = which - phonesOffset;
                    final List<DeviceContactPhone> phones = shownPhones;
                    // Example: with favourites on and two shown phones, row 0 is favourites, rows
                    // 1 and 2 are phones and row 3 is view contact; which 2 minus offset 1 gives
                    // index 1, the second shown phone. The bounds check keeps any index outside
                    // the phone rows from reaching get().
                    if (phones != null && phonesIndex >= 0 && phonesIndex < phones.size()) {
                        final DeviceContactPhone phone = phones.get(phonesIndex);
                        if (DalApplication.DEBUG) {
                            final String message = "Phone number selected: " + phone.getNumber();
                        }

                        // callListener is set in onAttach, so this needs the fragment to be
                        // attached when the click arrives; only the name and number are passed,
                        // with no call details.
                        callListener.onPstnCallDialed(null/*callDetails*/, contact.getScreenName(), phone.getNumber());
                    }
                }
            }
        });

        return dialogBuilder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the host, rather than at the first call
            // click.
            this.callListener = (OnCallListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCallListener");
        }
    }
}
