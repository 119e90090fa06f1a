/*
 * Lets the user pick one phone number or email address of a device contact to send an invitation
 * to. onCreateDialog builds two parallel lists from the arguments: display texts, and the matching
 * phone or email objects. All phones come first, then all emails, so a row index picks the same
 * entry in both lists. A phone row hands the number to ContactHelper.shareInvite. An email row
 * builds a mailto intent carrying the invite text, and shows an error toast if no app can handle
 * it.
 */
package com.ixvaza.android.contact.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.DeviceContact;
import com.ixvaza.android.contacts.DeviceContactEmail;
import com.ixvaza.android.contacts.DeviceContactPhone;
import com.ixvaza.android.invite.ContactHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InviteDialogFragment extends DialogFragment {

    private static final String TAG = InviteDialogFragment.class.getSimpleName();

    public static InviteDialogFragment newInstance(
            final DeviceContact devContact,
            final List<DeviceContactEmail> emailList) {

        final InviteDialogFragment f = new InviteDialogFragment();

        final Bundle args = new Bundle();
        args.putSerializable("devContact", devContact);
        // List is not a Serializable type, so this cast only succeeds at run time if the list
        // passed in is itself serializable, such as an ArrayList.
        args.putSerializable("emailList", (Serializable)emailList);

        f.setArguments(args);

        return f;
    }

    public InviteDialogFragment() {
        // An empty constructor is required by Fragment.
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final DeviceContact contact = (DeviceContact) getArguments().getSerializable("devContact");
        // Unchecked cast; the element type is whatever newInstance stored.
        final List<DeviceContactEmail> emailList = (List<DeviceContactEmail>) getArguments().getSerializable("emailList");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        dialogBuilder.setTitle(R.string.invite_to_ixvaza);

        final List<String> targetDisplayList = new ArrayList<>();
        final List<Object> targetList = new ArrayList<>();

        // Phone numbers...
        final StringBuilder sb = new StringBuilder();
        final List<DeviceContactPhone> phones = contact.getNumbers();
        // A null phone list or email list just leaves that section out; if both are missing the
        // dialog shows only its title.
        if (phones != null) {
            for (final DeviceContactPhone phone : phones) {
                // One builder is reused for every row, and clearing it here keeps the previous
                // row's text out.
                sb.setLength(0);

                sb.append(phone.getLabel());
                // ": " is added only when the label put text in, so label Mobile and number 0412
                // give "Mobile: 0412", while an empty label gives just the number.
                if (sb.length() > 0)
                    sb.append(": ");
                sb.append(phone.getNumber());

                targetDisplayList.add(sb.toString());
                targetList.add(phone);
            }
        }

        // Email addresses...
        if (emailList != null) {
            for (final DeviceContactEmail email : emailList) {
                sb.setLength(0);

                sb.append(email.getLabel());
                if (sb.length() > 0)
                    sb.append(": ");
                sb.append(email.getAddress());

                targetDisplayList.add(sb.toString());
                targetList.add(email);
            }
        }

        final String items[] = targetDisplayList.toArray(new String[targetDisplayList.size()]);

        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both lists were appended together, so which indexes the object behind the
                // clicked text.
                final Object target = targetList.get(which);

                if (target instanceof DeviceContactPhone) {

                    final DeviceContactPhone phone = (DeviceContactPhone) target;
                    if (DalApplication.DEBUG) {
                        final String message = "Phone number selected: " + phone.getNumber();
                    }

                    ContactHelper.shareInvite(TAG, getActivity(), phone.getNumber());
                }
                else if (target instanceof DeviceContactEmail) {

                    final DeviceContactEmail email = (DeviceContactEmail) target;
                    if (DalApplication.DEBUG) {
                        final String message = "Email address selected: " + email.getAddress();
                    }

                    final String senderName = ContactHelper.buildInviteText(getActivity());
                    final Intent emailIntent = DalSessionManager.createMailtoIntent(email.getAddress(), "", senderName, "");
                    try {
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the intent, and the toast reports that instead.
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), getString(R.string.invite_error_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return dialogBuilder.create();
    }
}
