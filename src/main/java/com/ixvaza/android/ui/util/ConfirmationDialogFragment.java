/*
 * Shows a confirm or cancel dialog tagged with a ConfirmationType and forwards the choice to the
 * host activity along with the type, a payload and the message. The factories differ in message
 * form (string resource id or String), payload form (Parcelable or String, both under the "data"
 * key) and whether the button labels are custom; both private builders fill the same argument
 * keys. onCreateDialog reads the payload back as a plain Object, so the listener receives either
 * kind unchanged.
 */
package com.ixvaza.android.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class ConfirmationDialogFragment extends DialogFragment
{
    // Use this instance of the interface to deliver events up to parent activity
    private ConfirmationDialogListener listener;

    /**
     * Identifies what is being confirmed; it is passed back in both callbacks so one host activity
     * can serve several confirmations.
     */
    public enum ConfirmationType
    {
        LOGOUT,
        DELETE_DAL_CONTACT,
        DELETE_CALL_RECORD,
        DELETE_STICKER_PACK,
        PURCHASE_STICKER_PACK,
        SEND_SMS_FOR_CALLBACK,
        INITIATE_INTERNET_CALLBACK,
        RECORD_AUDIO_PERMISSION,
        STORAGE_AUDIO_PERMISSION_PTT,
        ACCESS_FINE_LOCATION_PERMISSION,
        WRITE_EXTERNAL_STORAGE_PERMISSION,
        NOTIFY_CALLINFO_VALIDITY,
        LEAVE_CHAT_GROUP,
        DISBAND_CHAT_GROUP
    }

    /**
     * The only factory that takes custom button label ids; the others use the okay and cancel
     * strings.
     */
    public static ConfirmationDialogFragment newResIdInstance(ConfirmationType confType, Parcelable dataParcelable, int msgResId, int posBtnResId, int negBtnResId)
    {
        return createParcelableFragment(confType, dataParcelable, msgResId, posBtnResId, negBtnResId);
    }

    public static ConfirmationDialogFragment newParcelableInstance(ConfirmationType confType, Parcelable dataParcelable, String msgStr)
    {
        return createParcelableFragment(confType, dataParcelable, msgStr, com.ixvaza.android.R.string.okay, com.ixvaza.android.R.string.cancel);
    }

    public static ConfirmationDialogFragment newStringResIdInstance(ConfirmationType confType, String dataString, int msgResId)
    {
        return createStringFragment(confType, dataString, msgResId, com.ixvaza.android.R.string.okay, com.ixvaza.android.R.string.cancel);
    }

    public static ConfirmationDialogFragment newStringInstance(ConfirmationType confType, String dataString, String msgStr)
    {
        return createStringFragment(confType, dataString, msgStr, com.ixvaza.android.R.string.okay, com.ixvaza.android.R.string.cancel);
    }

    /**
     * msg is Serializable so an Integer resource id and a String share the "msg" key.
     */
    private static ConfirmationDialogFragment createParcelableFragment(ConfirmationType confType, Parcelable dataParcelable, Serializable msg, int posBtnResId, int negBtnResId)
    {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("confType", confType);
        args.putParcelable("data", dataParcelable);
        args.putSerializable("msg", msg);
        args.putInt("posId", posBtnResId);
        args.putInt("negId", negBtnResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same keys as createParcelableFragment, but the payload is written with putString.
     */
    private static ConfirmationDialogFragment createStringFragment(ConfirmationType confType, String dataString, Serializable msg, int posBtnResId, int negBtnResId)
    {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("confType", confType);
        args.putString("data", dataString);
        args.putSerializable("msg", msg);
        args.putInt("posId", posBtnResId);
        args.putInt("negId", negBtnResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.ixvaza.android.R.style.AlertDialogCustom);

        final Serializable msg = getArguments().getSerializable("msg");
        // Any other message type leaves the dialog without message text.
        if(msg instanceof Integer)
        {
            builder.setMessage((Integer)msg);
        }
        else if(msg instanceof String)
        {
            builder.setMessage((String)msg);
        }

        final int posBtnResId = getArguments().getInt("posId", com.ixvaza.android.R.string.okay);
        final int negBtnResId = getArguments().getInt("negId", com.ixvaza.android.R.string.cancel);

        final ConfirmationType confType = (ConfirmationType) getArguments().getSerializable("confType");
        final Object dataParcelable = getArguments().get("data"); // for usage for either parcelable, string and any additional data

        builder.setPositiveButton(posBtnResId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The values captured from the arguments go back as stored, with the message still
                // an Integer or a String.
                listener.onConfirmClick(ConfirmationDialogFragment.this, confType, dataParcelable, msg);
            }
        });

        builder.setNegativeButton(negBtnResId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog is cancelled, not only dismissed, and this happens before the host is
                // told.
                getDialog().cancel();
                listener.onCancelClick(ConfirmationDialogFragment.this, confType, dataParcelable, msg);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface ConfirmationDialogListener
    {
        /**
         * data is a Parcelable or a String depending on the factory used; msg is an Integer
         * resource id or a String.
         */
        void onConfirmClick(DialogFragment dialog, ConfirmationType type, Object data, Object msg);
        void onCancelClick(DialogFragment dialog, ConfirmationType type, Object data, Object msg);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as listener so we can send events to it
            listener = (ConfirmationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ConfirmationDialogListener");
        }
    }
}
