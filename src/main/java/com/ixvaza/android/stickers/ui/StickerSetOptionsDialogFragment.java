package com.ixvaza.android.stickers.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.stickers.OwnedSet;
import com.ixvaza.android.stickers.StickerSetService;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment.ConfirmationType;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog launched to show options for a sticker set
 */
public class StickerSetOptionsDialogFragment extends DialogFragment {
	
	private StickerOptionsListener listener;
	
	public interface StickerOptionsListener {
		
		 void onStickerTabRemoved(DialogFragment bf, String stickerSetId);
		 
		 void onStickerTabAdded(DialogFragment bf, String stickerSetId);
	}
	
	public static StickerSetOptionsDialogFragment newInstance(DalStickerSet dalStickerSet) {
		StickerSetOptionsDialogFragment fragment = new StickerSetOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("dalStickerSet", dalStickerSet);
        fragment.setArguments(args);
		return fragment;
	}
	
	/** Creates a new instance of StickerSetOptionsDialogFragment. */
	public StickerSetOptionsDialogFragment() {
		// Empty constructor is required for DialogFragment to be properly recreated on screen rotation 
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must hold the set put in by newInstance, or getId fails here.
		final DalStickerSet dalStickerSet = getArguments().getParcelable("dalStickerSet");
		final String stickerSetId = dalStickerSet.getId();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		String name = dalStickerSet.getName();
		if(name != null && name.length() > 0) {
			builder.setTitle(name);
		}
		
		DalAccount account = DalSessionManager.getInstance(getActivity()).getAccount();
		// Owned sets are scoped by the account's customer password, or an empty scope without an
		// account or password.
		String ownerScope = (account == null || account.getCustomerPassword() == null) ? "" : account.getCustomerPassword();
		
		List<String> currentDownloadedStickerSets = StickerStore.getDownloadedSetIds(getActivity());
		List<OwnedSet> ownedSets = StickerStore.getOwnedSets(getActivity(), ownerScope);

		// Identify which options should be available
		final List<String> items = new ArrayList<String>();

		// Download and delete are offered only when no service is running for this set, so neither
		// clashes with an ongoing download.
		if (!StickerSetService.isActive(stickerSetId, null)) {
			if (currentDownloadedStickerSets.contains(stickerSetId)) {
				// The set has been downloaded so let them have the option to delete 
				items.add(getString(R.string.delete_sticker_pack));
			} else {
				// The set has not been downloaded
				items.add(getString(R.string.download_sticker_pack));
			}
		}

		OwnedSet matchingOwnedSet = StickerStore.findOwnedSet(stickerSetId, ownedSets);
		// Adding or removing from tabs is offered only for sets with an owned-set entry, toggling
		// on its owned flag.
		if(matchingOwnedSet != null) {
			// Then the sticker set still exists for the user so let him have the
			// option to remove it from the sticker tabs currently being shown. Or let him
			// have the option to add it.
			if(matchingOwnedSet.owned) {
				items.add(getString(R.string.remove_from_sticker_tabs));
			} else {
				items.add(getString(R.string.add_to_sticker_tabs));
			}
		}
		

		final String finalOwnerScope = ownerScope;
		
		final String[] dialogItems = items.toArray(new String[items.size()]);

		builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Selected items are matched by their display text, so each option must have a
				// distinct string.
				String item = dialogItems[which]; 

				if(item.equals(getString(R.string.delete_sticker_pack))) {
					// Ask the user if he is sure

					String answerTag = stickerSetId;

					ConfirmationDialogFragment f = ConfirmationDialogFragment.newStringResIdInstance(ConfirmationType.DELETE_STICKER_PACK, answerTag, R.string.delete_sticker_pack_confirmation);
					f.show(getActivity().getSupportFragmentManager(), "confirmation_dialog_fragment");
				} else if(item.equals(getString(R.string.download_sticker_pack))) {

					if(!NetworkStateMonitor.isNetworkAvailable(getContext())) {
						Toast.makeText(getActivity(), R.string.no_network_available_msg, Toast.LENGTH_SHORT).show();
						return;	
					}

					// Launch a service to download the set 
					Intent serviceIntent = new Intent(getActivity(), StickerSetService.class);
					serviceIntent.putExtra("sticker_set", stickerSetId);
					ServiceLauncher.startServiceSafely(getActivity(), serviceIntent);
				} else if(item.equals(getString(R.string.remove_from_sticker_tabs))) {
					// The owned flag is persisted first, then the listener refreshes the tabs.
					StickerStore.setOwned(getActivity(), finalOwnerScope, stickerSetId, false);						
					// The tabs should be refreshed so track this by calling back to the UI here
					listener.onStickerTabRemoved(StickerSetOptionsDialogFragment.this, stickerSetId);
				} else if(item.equals(getString(R.string.add_to_sticker_tabs))) {
					StickerStore.setOwned(getActivity(), finalOwnerScope, stickerSetId, true);						
					// The tabs should be refreshed so track this by calling back to the UI here
					listener.onStickerTabAdded(StickerSetOptionsDialogFragment.this, stickerSetId);
				}
			}
		});
		return builder.create();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Instantiate the UI's StickerOptionsListener so we can communicate events to it regarding updates
			// like the change in options for a sticker set.
			listener = (StickerOptionsListener)activity;
		} catch (ClassCastException e) {
			// The activity does not implement the listener.
			throw new ClassCastException(activity.toString() + " must implement MyStickerDialogListener");
		}
	}
}
