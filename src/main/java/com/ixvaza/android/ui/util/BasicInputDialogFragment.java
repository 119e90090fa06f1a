/*
 * Shows a dialog with a message and one single-line text field, and reports the outcome to the
 * host activity. All settings travel in the arguments bundle; the caller's data array and message
 * are handed back untouched in both callbacks so the host can tell which request was answered. The
 * host activity must implement BasicInputDialogListener, which onAttach checks before any button
 * can be pressed.
 */
package com.ixvaza.android.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class BasicInputDialogFragment extends DialogFragment{
    private BasicInputDialogListener listener;//Interface for getting user input from a basic dialog box with a single textfield
    /**
     * The message is stored as Serializable so a string resource id (a boxed Integer) and a String
     * share one key; onCreateDialog tells them apart with instanceof.
     */
    private static BasicInputDialogFragment createFragment(String[] data, Serializable msg, String initStr, String hintStr, int posId, int negId){
        BasicInputDialogFragment fragment = new BasicInputDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("data", data);
        args.putSerializable("msg", msg);
        args.putString("initStr", initStr);
        args.putString("hintStr", hintStr);
        args.putInt("posId", posId);
        args.putInt("negId", negId);
        fragment.setArguments(args);
        return fragment;
    }

    public static BasicInputDialogFragment newInstance(String[] data, int msgResId, String initStr, String hintStr, int posResBtn, int negResBtn){
        return createFragment(data, msgResId, initStr, hintStr, posResBtn, negResBtn);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.ixvaza.android.R.style.AlertDialogCustom);//Use Alert dialog builder to create a customized dialog screen

        final String[] data = getArguments().getStringArray("data");
        final Serializable msg = getArguments().getSerializable("msg");
        // A message of any other type, or none, leaves the dialog without a message.
        if(msg instanceof Integer){
            builder.setMessage((Integer) msg);
        } else if(msg instanceof String){
            builder.setMessage((String)msg);
        }

        String initStr = getArguments().getString("initStr");//String to display in textfield initially
        String hintStr = getArguments().getString("hintStr");//Hint for the textfield

        final EditText editText = new EditText(getActivity(), null, com.ixvaza.android.R.attr.editTextStyle);
        // A null initial text shows an empty field.
        editText.setText((initStr==null)?"":initStr);
        editText.setHint(hintStr);
        editText.setSingleLine();
        // Setting the input type replaces it whole, so the text class is set along with this
        // flag.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);//Disabling suggestion while writing on the keypad.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = UiUtils.dpToPx(getActivity(), 15);
        editText.setLayoutParams(lp);
        FrameLayout layout = new FrameLayout(getActivity());//This is parent container that hold all the views
        layout.addView(editText);
        builder.setView(layout);

        // The fallback ids apply only when a key is absent; createFragment always writes both.
        final int posResBtn = getArguments().getInt("posId", com.ixvaza.android.R.string.okay);
        final int negResBtn = getArguments().getInt("negId", com.ixvaza.android.R.string.cancel);
        builder.setPositiveButton(posResBtn, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // The field is read at click time, so whatever is typed then is reported, possibly
                // an empty string.
                listener.onInputConfirmed(BasicInputDialogFragment.this, data, msg, editText.getText().toString());
            }
        });

        builder.setNegativeButton(negResBtn, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                listener.onInputCancelled(BasicInputDialogFragment.this, data, msg);
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // Casting here makes a host without the interface fail at attach, with a message
            // naming the activity, rather than at the first click.
            listener = (BasicInputDialogListener)activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement BasicInputDialogListener");
        }
    }

    public interface BasicInputDialogListener{
        public void onInputConfirmed(DialogFragment dialog, String[] data, Object msg, String result);
        public void onInputCancelled(DialogFragment dialog, String[] data, Object msg);
    }
}
