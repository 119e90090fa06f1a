package com.ixvaza.android.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.R;

import java.io.Serializable;

/**
 * A simple dialog for displaying a generic/basic message with an OK button.
 * Use forCode() or forMessage() to instantiate a dialog with a message
 * represented as an integer resource id or a string.
 */

public class BasicMsgDialogFragment extends DialogFragment
  {
  /**
   * The message goes into the arguments bundle under "msg", where onCreateDialog reads it back to build the
   * dialog.
   */
  private static BasicMsgDialogFragment newDialog(Serializable msg)
    {
    BasicMsgDialogFragment frag = new BasicMsgDialogFragment();
    Bundle args = new Bundle();
    args.putSerializable("msg", msg);
    frag.setArguments(args);
    return frag;
    }

  public static BasicMsgDialogFragment forCode(int stringCode)
    {
    return newDialog(stringCode);
    }

  public static BasicMsgDialogFragment forMessage(String msg)
    {
    return newDialog(msg);
    }

  public interface BasicMsgDialogListener
    {
    void onDialogConfirmed(DialogFragment dialog, Object tag);
    }

  @Override
  public void onAttach(Activity activity)
    {
    super.onAttach(activity);

    // Verify that the host activity implements the callback interface
    try
      {
      // A host activity that does not implement the listener fails here, when the fragment is
      // attached, rather than later when OK is clicked.
      listener = (BasicMsgDialogListener) activity;
      }
    catch (ClassCastException e)
      {
      throw new ClassCastException(activity.toString() + " must implement BasicMsgDialogListener");
      }
    }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

    // An Integer is treated as a string resource id and a String as literal text. Any other value
    // leaves the dialog with no message.
    final Serializable msg = getArguments().getSerializable("msg");
    if (msg instanceof Integer)
      builder.setMessage((Integer) msg);
    else if (msg instanceof String)
      builder.setMessage((String) msg);

    builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int id)
        {
        // The original Integer or String is passed back as the tag, so a single listener can tell
        // its dialogs apart.
        listener.onDialogConfirmed(BasicMsgDialogFragment.this, msg);
        }
      });

    // Create the AlertDialog object and return it
    return builder.create();
    }

  BasicMsgDialogListener listener;
  }
