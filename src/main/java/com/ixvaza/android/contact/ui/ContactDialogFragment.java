/*
 * Builds the pop-up action list for one contact: favourites, send message, peer call, one entry
 * per phone number, view and delete. A bit mask picks which entries appear. The contact and the
 * mask travel in the fragment arguments, and onCreateDialog reads them back to build the item
 * labels. Clicks are routed by comparing the clicked label text with each resource string. Phone
 * entries fall through to a position calculation. Calls are handed to the host activity through
 * the OnCallListener captured in onAttach, so the fragment must be attached before any click.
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
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContactPhone;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.util.OnCallListener;

import java.util.ArrayList;
import java.util.List;

public class ContactDialogFragment extends DialogFragment
{
    private static final String TAG = ContactDialogFragment.class.getSimpleName();

    /**
     * Each flag is a distinct power of two, so any combination can be ORed into one options int
     * and tested with &; only entries whose bit is set are listed.
     */
    private static final int Menu_Favourites = 1;
    private static final int Menu_SendMessage = 2;
    private static final int Menu_Call = 4;
    private static final int Menu_ViewContact = 8;
    private static final int Menu_DeleteContact = 16;

    /**
     * Set from the host activity in onAttach; the peer call and PSTN click branches call it.
     */
    private OnCallListener callListener;

    /**
     * Enables every entry: 1 | 2 | 4 | 8 | 16 = 31.
     */
    public static ContactDialogFragment newInstance(DalContact contact)
    {
        return newInstance(contact, Menu_Favourites | Menu_SendMessage | Menu_Call |
                Menu_ViewContact | Menu_DeleteContact);
    }

    /**
     * The contact and mask are stored in the arguments bundle so a re-created fragment can rebuild
     * the same list; onCreateDialog reads them back under the same "dalContact" and "options"
     * keys.
     */
    public static ContactDialogFragment newInstance(DalContact contact, int menuOptions)
    {
        ContactDialogFragment frag = new ContactDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("dalContact", contact);
        args.putInt("options", menuOptions);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final DalContact contact = (DalContact) getArguments().getSerializable("dalContact");
        int options = getArguments().getInt("options");

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
                getActivity(), R.style.AlertDialogCustom);

        String title = contact.getScreenName();

        // The dialog gets a title only when the screen name is non-empty.
        if (title != null && title.length() > 0)
            dlgBuilder.setTitle(title);

        List<String> items = new ArrayList<>();

        //add to favourites
        int offset = 0;
        // offset counts the entries placed before the phone numbers (favourites, send message,
        // peer call). shownPhones records, in list order, only the phones that got an entry, so a
        // click position minus offset indexes it.
        final List<DalContactPhone> shownPhones = new ArrayList<>();
        if ((options & Menu_Favourites) == Menu_Favourites)
        {
            // The label depends on the current favourite state, and the click handler uses that
            // label to choose between add and remove.
            if (contact.isFavourite(getActivity()))
                items.add(getString(R.string.remove_from_favourites_text));
            else
                items.add(getString(R.string.add_to_favourites_text));
            offset++;
        }
        // Send message is listed only for contacts that are users (isUserId), even when its bit is
        // set.
        if ((options & Menu_SendMessage) == Menu_SendMessage && contact.isUserId())
        {
            items.add(getString(R.string.send_message));
            offset++;
        }
        if ((options & Menu_Call) == Menu_Call) {
            if (contact.isUserId()) {
                items.add(getString(R.string.p2p_call));
                offset++;
            }
            List<DalContactPhone> numbers = contact.getPhones();
            if (numbers != null) {
                String pstnCallLabel = getString(R.string.pstn_call);
                for (DalContactPhone entry : numbers) {
                    String number = entry.getNumber();
                    // Numbers that are null or empty get no entry and are not added to
                    // shownPhones, keeping the list and shownPhones aligned. An entry reads as the
                    // pstn_call text, a space, then "description - number", or just the number
                    // when there is no description.
                    if (number != null && number.length() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(pstnCallLabel);
                        sb.append(" ");
                        String description = entry.getDescription();
                        if (description != null && description.length() > 0) {
                            sb.append(description);
                            sb.append(" - ");
                        }
                        sb.append(number);
                        items.add(sb.toString());
                        shownPhones.add(entry);
                    }
                }
            }
        }
        // View and delete come after the phone block, so they never shift the phone positions that
        // offset accounts for.
        if ((options & Menu_ViewContact) == Menu_ViewContact)
            items.add(getString(R.string.view_contact));
        if ((options & Menu_DeleteContact) == Menu_DeleteContact)
            items.add(getString(R.string.delete_contact));

        final String[] itemsArray = items.toArray(new String[items.size()]);
        final int phoneIndexOffset = offset;

        dlgBuilder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatch is by label text, not position; phone entries match none of these
                // strings and reach the final else.
                String itemSelected = itemsArray[which];
                if (itemSelected.equals(ContactDialogFragment.this.getString(R.string.add_to_favourites_text))) {
                    contact.addToFavourites(getActivity());
                }
                else if (itemSelected.equals(ContactDialogFragment.this.getString(R.string.remove_from_favourites_text))) {
                    contact.removeFromFavourites(getActivity());
                }
                else if (itemSelected.equals(ContactDialogFragment.this.getString(R.string.send_message))) {
                    Intent intentMessage = new Intent(getActivity(), DalChatActivity.class);
                    intentMessage.putExtra("remote_entity", contact.getId());
                    ContactDialogFragment.this.startActivity(intentMessage);
                }


                else if (itemSelected.equals(ContactDialogFragment.this.getString(R.string.p2p_call))) {
                    callListener.onCallStarted(contact.getScreenName(),
                            contact.getEmailAddress(),
                            contact.getId());
                }
                else if (itemSelected.equals(ContactDialogFragment.this.getString(R.string.view_contact))) {
                    Intent intent = new Intent(getActivity(), DalContactActivity.class);
                    intent.putExtra("contact", contact);
                    getActivity().startActivity(intent);
                }
                else if (itemSelected.equals(ContactDialogFragment.this.getString(R.string.delete_contact))) {
                    String contactId = contact.getId();

                    // The confirmation dialog opens only for a non-empty id; the
                    // DELETE_DAL_CONTACT type and the id are passed to it, and nothing is deleted
                    // here.
                    if (contactId != null && contactId.length() > 0) {
                        ConfirmationDialogFragment dlg = ConfirmationDialogFragment.newStringResIdInstance(
                                ConfirmationDialogFragment.ConfirmationType.DELETE_DAL_CONTACT, contactId,
                                R.string.contact_delete_confirmation_msg);
                        dlg.show(getActivity().getSupportFragmentManager(), "confirmation_dialog_fragment");
                    }
                }
                else {
                    // remaining entries are the PSTN numbers, listed after the leading options
                    int index = which - phoneIndexOffset;
                    List<DalContactPhone> numbers = shownPhones;
                    // For example, with favourites, send message and peer call shown, offset is 3;
                    // a click at which = 5 gives index 2, the third shown phone. The range check
                    // rejects positions outside the phone block.
                    if (numbers != null && index >= 0 && index < numbers.size()) {
                        DalContactPhone phone = numbers.get(index);
                        if (DalApplication.DEBUG) {
                            String tag = ContactDialogFragment.TAG;
                            String message = "Phone number selected: " + phone;
                        }
                        // Passes the contact's screen name and the selected number; the first
                        // argument is always null here.
                        callListener.onPstnCallDialed(null, contact.getScreenName(), phone.getNumber());
                    }
                }
            }
        });

        return dlgBuilder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            // A host that does not implement OnCallListener fails at attach time with a message
            // naming the activity, rather than later on a click.
            callListener = (OnCallListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCallListener");
        }
    }
}
