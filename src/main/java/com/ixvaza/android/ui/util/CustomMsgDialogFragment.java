/*
 * Shows a custom-layout dialog with a message, a checkbox, and proceed and cancel buttons whose
 * texts are passed in as strings. The checkbox state is copied into a field as it changes;
 * pressing proceed hands the confirmation type and that state to the host activity, then
 * dismisses. Cancel only dismisses, with no callback. The host activity must implement
 * CustomMsgDialogListener, which onAttach checks.
 */
package com.ixvaza.android.ui.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class CustomMsgDialogFragment extends DialogFragment
{
    /**
     * Mirrors the checkbox; it starts false, matching an unchecked box, and is read when proceed
     * is pressed.
     */
    private boolean checkBoxChecked = false;

    private CustomMsgDialogListener listener; // Use this instance of the interface to get action back

    public enum ConfirmationType
    {
        MEXICAN_NUMBER_CONFIRM_DIALOG
    }

    public CustomMsgDialogFragment() {
        // Required empty public constructor
    }

    public static CustomMsgDialogFragment newInstance(ConfirmationType confType, int msgResId
            , String posBtn, String negBtn, String chkBox)
    {
        return createFragment(confType, msgResId, posBtn, negBtn, chkBox);
    }

    /**
     * msg is stored as Serializable so it can hold a string resource id; the three label strings
     * go in the same way and are cast back to String in onCreateView.
     */
    private static CustomMsgDialogFragment createFragment(ConfirmationType confType, Serializable msg
            , String posBtn, String negBtn, String chkBox)
    {
        CustomMsgDialogFragment fragment = new CustomMsgDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("confType", confType);
        args.putSerializable("msg", msg);
        args.putSerializable("posBtn", posBtn);
        args.putSerializable("negBtn", negBtn);
        args.putSerializable("chkBox", chkBox);
        fragment.setArguments(args);
        fragment.setStyle(1, 0);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as listener so we can send events to it
            listener = (CustomMsgDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ConfirmationDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState)
    {
        View view = inflater.inflate(com.ixvaza.android.R.layout.custom_msg_dialog_fragment, container, false);

        final ConfirmationType confType = (ConfirmationType) getArguments().getSerializable("confType");

        final Serializable msg = getArguments().getSerializable("msg");
        final Serializable posBtn = getArguments().getSerializable("posBtn");
        final Serializable negBtn = getArguments().getSerializable("negBtn");
        final Serializable chkBox = getArguments().getSerializable("chkBox");

        TextView msgDescription = (TextView)view.findViewById(com.ixvaza.android.R.id.msgDescription);
        // Any other message type leaves the description text the layout provides.
        if(msg instanceof Integer)
        {
            msgDescription.setText((Integer) msg);
        }
        else if(msg instanceof String)
        {
            msgDescription.setText((String)msg);
        }

        msgDescription.setMovementMethod(LinkMovementMethod.getInstance()); // to make all urls clickable

        CheckBox checkBox = ((CheckBox)view.findViewById(com.ixvaza.android.R.id.checkBox));
        checkBox.setText((String)chkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Keeps the state so the proceed click can report it without looking up the
                // checkbox again.
                checkBoxChecked = buttonView.isChecked();
            }
        });

        Button proceedBtn = (Button)view.findViewById(com.ixvaza.android.R.id.proceed);
        proceedBtn.setText((String)posBtn);
        proceedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The host is notified before dismiss(), with the checkbox state at the moment of
                // the click.
                listener.onProceed(confType, checkBoxChecked);
                dismiss();
            }
        });

        Button cancelBtn = (Button)view.findViewById(com.ixvaza.android.R.id.cancel);
        cancelBtn.setText((String)negBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel dismisses without calling the listener, so the host gets no event when
                // the user cancels.
                dismiss();
            }
        });

        return view;
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface CustomMsgDialogListener
    {
        /**
         * checked is the checkbox state at the moment proceed was pressed.
         */
        void onProceed(ConfirmationType type, boolean checked);
    }

}
