/*
 * A list preference whose single-choice dialog saves nothing when a row is tapped, only when it
 * closes. It keeps the tapped row's index and saves that row's entry value only if the dialog
 * closes with a positive result and the change listener accepts it. It then tells an optional
 * close listener. onPrepareDialogBuilder sets the index from the stored value and installs the tap
 * handler, which can also report each tap to an optional selection listener.
 * onRestoreInstanceState reads the index back from a rebuilt dialog.
 */
package com.ixvaza.android.ui.custom;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.ixvaza.android.DalApplication;

@SuppressWarnings({"UnusedDeclaration"})
public class ConfirmableListPreference extends ListPreference {


    // Called after each close of the dialog, whether or not the value changed.
    public interface OnConfirmationListener {

        /**
         * Called when the dialog is closed.
         *
         * @param positiveResult Whether the positive button was clicked (<i>true</i> if it was, <i>false</i> otherwise).
         */
        public void onClosed(boolean positiveResult);
    }


    // Called on every tap in the list, before anything is saved.
    public interface OnRingtoneChangedListener {

        /**
         * Called when a selection is made on the alert dialog.
         * @param index Index of the selected item.
         * @param entry Entry at that index, or null if there is none.
         * @param value Entry value at that index, or null if there is none.
         */
        public void onSelected(int index, CharSequence entry, CharSequence value);
    }

    /** Index of the currently selected dialog entry. */
    private int clickedIndex;

    /** Interface instance that will be called if set. */
    private OnConfirmationListener dialogClosedListener;

    // Optional; when null, a tap only updates clickedIndex.
    private OnRingtoneChangedListener selectionListener;



    @TargetApi(21)
    public ConfirmableListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @TargetApi(21)
    public ConfirmableListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ConfirmableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfirmableListPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    /**
     * Sets the callback to be invoked when the dialog is closed.
     * @param listener The listener.
     */
    public void setDialogClosedListener(OnConfirmationListener listener) {
        dialogClosedListener = listener;
    }

    public void setSelectionListener(OnRingtoneChangedListener listener) {
        this.selectionListener = listener;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (DalApplication.DEBUG) {
            String message = "positiveResult: " +  positiveResult;
        }

        CharSequence[] entries = getEntryValues();
        // clickedIndex is -1 when the stored value is not in entryValues and the user tapped
        // nothing. In that case nothing is written: for example, pressing OK without a tap leaves
        // the index at -1.
        if (positiveResult && clickedIndex >= 0 && entries != null) {
            String value = entries[clickedIndex].toString();
            // The preference's change listener can refuse the new value, and setValue runs only
            // when it returns true.
            if (callChangeListener(value)) {
                if (DalApplication.DEBUG) {
                    String message = "setting preference value to: " + getEntries()[clickedIndex] + " | " + value;
                }
                setValue(value);
            }
        }

        // Runs after the save step, so a listener that reads getValue sees the new value once the
        // change was accepted.
        if (dialogClosedListener != null) {
            dialogClosedListener.onClosed(positiveResult);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Both arrays are read at the same index, so the dialog fails here rather than at a tap or
        // on close.
        if (entries == null || entryValues == null) {
            throw new IllegalStateException("ConfirmableListPreference requires an entries array and an entryValues array.");
        }

        // This is -1 when the stored value is not among entryValues, so no row starts checked.
        clickedIndex = findIndexOfValue(getValue());
        if (DalApplication.DEBUG) {
            String message = "onPrepareDialogBuilder() mClickedDialogEntryIndex set to perference's current value index: " + clickedIndex;
        }
        builder.setSingleChoiceItems(entries, clickedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only records the tap; the value is saved later in onDialogClosed.
                clickedIndex = which;
                if (selectionListener != null) {
                    CharSequence entry = null;
                    // The bounds checks give the listener null instead of throwing when which
                    // falls outside an array.
                    if (which >=0 && getEntries() != null && which < getEntries().length) {
                        entry = getEntries()[which];
                    }
                    CharSequence value = null;
                    if (which >=0 && getEntryValues() != null && which < getEntryValues().length) {
                        value = getEntryValues()[which];
                    }
                    selectionListener.onSelected(which, entry, value);
                }
            }
        });

    }




    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // super.onRestoreInstanceState may rebuild the dialog, which runs onPrepareDialogBuilder
        // and resets clickedIndex to the stored value. The list's restored checked row still holds
        // any tap made before, so it is read back here.
        if (getDialog() != null && getDialog() instanceof  AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) getDialog();
            if (alertDialog.getListView() != null) {
                int checkedPosition = alertDialog.getListView().getCheckedItemPosition();
                if (DalApplication.DEBUG) {
                    String message = "onRestoreInstanceState() alertDialog.getListView().getCheckedItemPosition() => " + checkedPosition;
                }
                // A negative position means no row is checked, so the index from
                // onPrepareDialogBuilder stays.
                if (checkedPosition >= 0) {
                    clickedIndex = checkedPosition;
                }
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

}
