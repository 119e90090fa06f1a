/*
 * Shows the screen for a running callback call and keeps it in step with the state held by
 * CallbackStateManager. The view is redrawn from that state in onResume, whenever a state-change
 * broadcast arrives and on each one-second timer tick, all through updateDisplay; the receiver and
 * timer exist only between onResume and onPause. updateDisplay swaps the info area between an
 * animated progress bar and an inflated info panel whose text cycles through elapsed time,
 * remaining value and remaining time on each tap. The end button cancels a running request
 * fragment, stops updates, or adds a CallTerminateTaskFragment, depending on the state.
 */
package com.ixvaza.android.callback.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callback.CallbackStateManager;
import com.ixvaza.android.contacts.DeviceContactsManager;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.ui.custom.DottedProgressBar;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.GeneralUtil;
import com.ixvaza.android.util.OnCallListener;

import java.util.Locale;

public class InCallFragment extends Fragment implements OnClickListener,
		OnCheckedChangeListener {
	private static final String TAG = InCallFragment.class.getSimpleName();
	
	// State
	private static boolean overlayVisible = true; // Once dismissed, don't bring back
	
	/**
	 * True once the menu check box has been cleared on first visibility; saved in
	 * onSaveInstanceState and read back in onCreate so a re-created fragment does not clear it
	 * again.
	 */
	private boolean hasBeenVisible;
	/**
	 * Latest value passed to setUserVisibleHint; starts false until the first hint arrives.
	 */
	private boolean visibleToUser;
	
	// Broadcast receiver
	private BroadcastReceiver stateReceiver;
	
	// Call timer
	private CountDownTimer callTimer;
	
	// Call info UI
	private static final int INFO_MODE_ELAPSED_TIME = 0;
	private static final int INFO_MODE_VALUE_REMAINING = 1;
	private static final int INFO_MODE_TIME_REMAINING = 2;
	/**
	 * Starts at 0 (elapsed time); onClick advances it modulo 3, so it always stays within the
	 * three INFO_MODE values.
	 */
	private int infoMode;
	private ImageView indicatorImageView;
	/**
	 * Tinted icons built lazily by currentIcon and reused on every tick.
	 */
	private Drawable clockIcon;
	private Drawable creditIcon;
	private Drawable hourglassIcon;
	/**
	 * Looked up only when the info panel is inflated, so these stay null while only the progress
	 * bar has been shown.
	 */
	private TextView infoTextView;
	
	// Callback interface
	public interface Callbacks {
		public void onMenuOn();
		public void onMenuOff();
		public boolean isMenuOn();
	}
	
	// Callbacks implemented by activities
	private Callbacks callbacks;
	/**
	 * Receives the explanation text built in showInfo.
	 */
	private OnCallListener callListener;
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (DalApplication.DEBUG) {
			String message = "onAttach() - " + this;
		}
		
		// The activity must implement both Callbacks and OnCallListener; otherwise attaching fails
		// with a ClassCastException naming the missing interface.
		try {
			callbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement InCallFragment.Callbacks");
		}
		
		try {
			callListener = (OnCallListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCallListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DalApplication.DEBUG) {
			String message = "onCreate() - " + this;
		}
		
		// Restored so the first-visibility uncheck in uncheckMenu happens once per screen and not
		// again after re-creation.
		hasBeenVisible = savedInstanceState != null ? 
				savedInstanceState.getBoolean("hasBeenVisible", false) : false;
			if (DalApplication.DEBUG) {
				String message = "onCreate() - mHasBeenVisible set to: " + hasBeenVisible;
			}
			
		// Instantiate receiver to update the display when the call state changes
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as state 0, which updateDisplay shows as the progress bar.
				int state = intent.getIntExtra("callbackState", 0);
				if (DalApplication.DEBUG) {
					String tag = TAG;
					String message = Thread.currentThread() 
							+ " intent action: " + intent.getAction()
							+ ", state: " + CallbackStateManager.getStateName(state);
				}
				updateDisplay(state);
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DalApplication.DEBUG) {
			String message = "onCreateView() - " + this;
		}
		
		// Inflate the layout
		View rootView = inflater.inflate(R.layout.in_call_fragment, container, false);

		// Initialize the call type indicator and drawable
		boolean isSmsCall = CallbackStateManager.isSmsCallback(getActivity()); 
		int indicatorResId = isSmsCall ? R.drawable.ic_indicator_sms_call : R.drawable.ic_indicator_internet_call;
		
		int indicatorColor = ContextCompat.getColor(getActivity(), R.color.dal_dark_main);
		Drawable indicatorDrawable = UiUtils.tint(
				ContextCompat.getDrawable(getActivity(), indicatorResId), 
				indicatorColor);
		
		ImageView indicatorIv = (ImageView) rootView.findViewById(R.id.callTypeIndicatorImageView);
		indicatorIv.setImageDrawable(indicatorDrawable);
		
		// Get account data from the session manager
		DalSessionManager sessionManager = DalSessionManager.getInstance(getActivity());
		DalAccount account = sessionManager.getAccount();
		
		// Display the caller's name and number
		String callerName = null;
		String callerNumber = null;
		if (account != null) {
			callerName = account.getName();
			callerNumber = account.getPhoneNumber();
		}
		
		TextView callerNameTv = (TextView) rootView.findViewById(R.id.callerNameTextView);
		if (TextUtils.isEmpty(callerName)) {
			callerNameTv.setVisibility(View.GONE);
		} else {
			callerNameTv.setVisibility(View.VISIBLE);
			callerNameTv.setText(callerName);
		}
		
		TextView callerNumberTv = (TextView) rootView.findViewById(R.id.callerNumberTextView);
		if (TextUtils.isEmpty(callerNumber)) {
			callerNumberTv.setVisibility(View.GONE);
		} else {
			callerNumberTv.setVisibility(View.VISIBLE);
			callerNumberTv.setText(GeneralUtil.formatPhoneNumber(callerNumber, null));
		}
		
		TextView calleeNumberTv = (TextView) rootView.findViewById(R.id.calleeNumberTextView);
		String calleeNumber = CallbackStateManager.getCalleeNumber(getActivity());
		
		if (TextUtils.isEmpty(calleeNumber)) {
			calleeNumberTv.setVisibility(View.GONE);
		} else {
			calleeNumberTv.setVisibility(View.VISIBLE);
			calleeNumber = GeneralUtil.formatPhoneNumber(calleeNumber, null);
			calleeNumberTv.setText(calleeNumber);
		}
		
		TextView calleeNameTv = (TextView) rootView.findViewById(R.id.calleeNameTextView);
		DeviceContactsManager contactsManager = DeviceContactsManager.getInstance(getActivity());
		// The lookup gets the formatted callee number when one exists, otherwise the raw empty or
		// null value.
		String calleeName = contactsManager.determineDisplayNameForNumber(calleeNumber);
		
		if (TextUtils.isEmpty(calleeName)) {
			calleeNameTv.setVisibility(View.GONE);
		} else {
			calleeNameTv.setVisibility(View.VISIBLE);
			calleeNameTv.setText(calleeName);
		}
		
		// Exit or end call button
		Button exitOrEndButton = (Button) rootView.findViewById(R.id.exitOrEndButton);
		exitOrEndButton.setOnClickListener(this);
		TextView exitOrEndTv = (TextView) rootView.findViewById(R.id.exitOrEndTextView);
		
		// Button and text for an SMS callback: exit the screen
		if (isSmsCall) {
			// An SMS callback gets an exit button; exitOrEnd then only stops updates instead of
			// terminating the call.
			exitOrEndButton.setBackgroundResource(R.drawable.exit_screen_bg_selector);
			exitOrEndTv.setText(R.string.exit);
		} 
		// Button and text otherwise: end the call
		else {
			exitOrEndButton.setBackgroundResource(R.drawable.x_bg_selector);
			exitOrEndTv.setText(R.string.end_call);
		}
		
		// Call information
		Drawable infoDrawable = UiUtils.tint(
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_more_info), 
				ContextCompat.getColor(getActivity(), R.color.dal_light_grey));

		ImageView infoIv = (ImageView) rootView.findViewById(R.id.infoImageView);
		infoIv.setImageDrawable(infoDrawable);
		infoIv.setOnClickListener(this);
		
		// Menu check box
		CheckBox menuCb = (CheckBox) rootView.findViewById(R.id.menuCheckBox);
		// The initial state is set before the listener is attached, so it does not fire onMenuOn
		// or onMenuOff.
		menuCb.setChecked(callbacks.isMenuOn());
		menuCb.setOnCheckedChangeListener(this);
		
		return rootView;
	}
	
	/**
	 * Estimates the value left: the rate from CallbackStateManager times elapsed minutes,
	 * truncated to int, is subtracted from the account balance and divided by 100 for
	 * PRICE_FORMAT. For example rate 20, 3.5 minutes and balance 1000 give 70, then 930, then 9.3
	 * passed to the formatter. A rate of -1 or no account gives the question-mark string.
	 */
	private String remainingCostText() {
		int cost = CallbackStateManager.getCallRate(getActivity());
		
		// Get account data from the session manager
		DalSessionManager sessionManager = DalSessionManager.getInstance(getActivity());
		DalAccount account = sessionManager.getAccount();
		
		if (cost == -1 || account == null) {
			return getString(R.string.question_mark);
		}
		
		long now = System.currentTimeMillis();
		long callStart = CallbackStateManager.getCallStartTime(getActivity());
		
		// Float division keeps fractions of a minute: 90000 ms gives 1.5.
		float diffInMinutes = (now - callStart) / (1000f * 60f);
		
		int estimatedCost = (int) (cost * diffInMinutes);
		int remainingAmount = account.getBalance() - estimatedCost;
		if (DalApplication.DEBUG) String.format("ellapsedMinutes: %f estimatedCost: %d remainingBalance: %d", diffInMinutes, estimatedCost, remainingAmount);
		double remainingAmountMoney = remainingAmount / 100d;
		return DalRate.PRICE_FORMAT.format(remainingAmountMoney);
	}
	
	private String elapsedTimeText() {
		long now = System.currentTimeMillis();
		long callStart = CallbackStateManager.getCallStartTime(getActivity());
		// Integer division drops the partial second.
		long diffInSeconds = (now - callStart) / 1000;
		return formatDuration(diffInSeconds);
	}
	
	/**
	 * The limit is subtracted from elapsed seconds, so it is counted in seconds; -1 means no limit
	 * and shows a fixed placeholder.
	 */
	private String remainingTimeText() {
		int limit = CallbackStateManager.getCallTimeLimit(getActivity());
		// No time limit
		if (limit == -1) {
			return "--:--";
		}
		
		long now = System.currentTimeMillis();
		long callStart = CallbackStateManager.getCallStartTime(getActivity());
		long diffInSeconds = (now - callStart) / 1000;
		
		long remainingSeconds = limit - diffInSeconds;
		return formatDuration(remainingSeconds);
	}
	
	/**
	 * Picks the icon for infoMode, tinting each drawable on first use and caching it in its field;
	 * returns null only for a mode outside the three constants.
	 */
	private Drawable currentIcon() {	
		switch (infoMode) {
		case INFO_MODE_ELAPSED_TIME:
			if (clockIcon == null) {
				clockIcon = UiUtils.tint(
						ContextCompat.getDrawable(getActivity(), R.drawable.ic_clock_symbol), 
						ContextCompat.getColor(getActivity(), R.color.dal_light_grey));
			}
			return clockIcon;
		case INFO_MODE_VALUE_REMAINING:
			if (creditIcon == null) {
				creditIcon = UiUtils.tint(
						ContextCompat.getDrawable(getActivity(), R.drawable.ic_credit_symbol), 
						ContextCompat.getColor(getActivity(), R.color.dal_light_grey));
			}
			return creditIcon;
		case INFO_MODE_TIME_REMAINING:
			if (hourglassIcon == null) {
				hourglassIcon = UiUtils.tint(
						ContextCompat.getDrawable(getActivity(), R.drawable.ic_hourglass_symbol), 
						ContextCompat.getColor(getActivity(), R.color.dal_light_grey));
			}
			return hourglassIcon;
		}
		
		return null;
	}
	
	/**
	 * Maps infoMode to one of the three text builders; the empty string covers any other value.
	 */
	private String currentValueText() {
		switch (infoMode) {
		case INFO_MODE_ELAPSED_TIME:
			return elapsedTimeText();
		case INFO_MODE_VALUE_REMAINING:
			return remainingCostText();
		case INFO_MODE_TIME_REMAINING:
			return remainingTimeText();
		}
		
		return "";
	}
	
	/**
	 * Splits seconds into h:mm:ss, showing hours only once a full hour has passed: 3725 gives
	 * 1:02:05, 125 gives 02:05.
	 */
	private String formatDuration(long diffInSeconds) {
		long hours = diffInSeconds / 3600;
		long minutes = (diffInSeconds % 3600) / 60;
		long seconds = diffInSeconds % 60;
		// At least one full hour
		if (hours != 0) {
			return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds); 
		}
		
		return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DalApplication.DEBUG) {
			String message = "onActivityCreated() - " + this;
		}
		
		// The visibility hint can arrive before the view exists, so uncheckMenu runs both here and
		// in setUserVisibleHint; whichever call finds the view present and the fragment visible
		// does the work.
		uncheckMenu();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (DalApplication.DEBUG) {
			String message = "setUserVisibleHint() isVisibleToUser: " + isVisibleToUser;
		}
		
		// Stored so uncheckMenu, which may run later from onActivityCreated, can see the latest
		// visibility.
		visibleToUser = isVisibleToUser;
		
		uncheckMenu();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (DalApplication.DEBUG) {
			String message = "onSaveInstanceState() mHasBeenVisible: " + hasBeenVisible;
		}
		outState.putBoolean("hasBeenVisible", hasBeenVisible);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (DalApplication.DEBUG) {
			String message = "onResume() - " + this;
		}
		
		// Show the current state
		updateDisplay(CallbackStateManager.getState(getActivity()));
		
		// Register a broadcast receiver to receive the callback state changes
		IntentFilter filter = new IntentFilter();
		// Only this action reaches the receiver; its intents carry the state in the callbackState
		// extra.
		filter.addAction("com.ixvaza.android.ACTION_CALLBACK_STATE_CHANGE");
		// Registered in onResume and unregistered in onPause, so the two calls must stay paired across resume
		// and pause.
		getActivity().registerReceiver(stateReceiver, filter);
		
		// Start the call timer
		callTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			// With Long.MAX_VALUE as its length the timer never reaches onFinish in practice and
			// only serves as a one-second tick that refreshes the elapsed and remaining values. A
			// new timer is made on each resume and cancelled in onPause.
			@Override
			public void onTick(long millisUntilFinished) {
				// Change the data to be displayed
				updateDisplay(CallbackStateManager.getState(getActivity()));
			}
			
			@Override
			public void onFinish() {
				
			}
		};
		callTimer.start();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (DalApplication.DEBUG) {
			String message = "onStart() - " + this;
		}
	}
	
	@Override
	public void onPause() {
		if (stateReceiver != null) {
			// stateReceiver is created in onCreate, so this always unregisters the receiver that onResume
			// registered.
			getActivity().unregisterReceiver(stateReceiver);
		}
		
		// callTimer exists here because onResume, which creates it, always runs before onPause.
		callTimer.cancel();
		
		if (DalApplication.DEBUG) {
			String message = "onPause() - " + this;
		}
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (DalApplication.DEBUG) {
			String message = "onStop() - " + this;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		if (DalApplication.DEBUG) {
			String message = "onDestroyView() - " + this;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if (DalApplication.DEBUG) {
			String message = "onDestroy() - " + this;
		}
        super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		if (DalApplication.DEBUG) {
			String message = "onDetach() - " + this;
		}
        super.onDetach();
	}
	
	/**
	 * Clears the menu check box the first time the fragment is both visible and has a view, then
	 * sets hasBeenVisible so later calls do nothing. If the box was checked, clearing it fires
	 * onCheckedChanged and so onMenuOff.
	 */
	private void uncheckMenu() {
		if (visibleToUser && !hasBeenVisible && getView() != null) {
			CheckBox menuCb = (CheckBox) getView().findViewById(R.id.menuCheckBox);
			menuCb.setChecked(false);
			
			hasBeenVisible = true;
		}
	}
	
	/**
	 * States 4 and 5 show the info panel; every other value keeps the progress bar. The area is
	 * rebuilt only when the wrong kind of child is present, so repeated ticks in the same state
	 * just refresh the text.
	 */
	private void updateDisplay(int state) {
		if (DalApplication.DEBUG) String.format("updateDisplay(%s) called", CallbackStateManager.getStateName(state));
		
		boolean displayInfo = true;
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
			
			break;
		case 4:
		case 5:
			displayInfo = false;
			break;
		}
		
		if (DalApplication.DEBUG) {
			String message = "getView() => " + getView();
		}
		// Broadcasts or ticks can arrive while no view exists; nothing is drawn then.
		if (getView() == null) {
			return;
		}
		
		// Call information
		ViewGroup infoL = (ViewGroup) getView().findViewById(R.id.callInfoLayout);
		// The first child tells what is shown now: nothing, the progress bar, or the inflated info
		// panel.
		View infoView = infoL.getChildAt(0);
		
		if (displayInfo) {
			// Show the status "circles" if they are not shown yet
			if (!(infoView instanceof DottedProgressBar)) {
				// Clears any info panel and overlay before adding the bar, so the bar becomes the
				// first child checked on the next call.
				infoL.removeAllViews();
				DottedProgressBar progressBar = new DottedProgressBar(getActivity());
				infoL.addView(progressBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				progressBar.start();
			}
		} else {
			// Information is to be added but it has not yet been added => add info layout 
			if (infoView == null || infoView instanceof DottedProgressBar) {
				if (infoView instanceof DottedProgressBar) {
					((DottedProgressBar) infoView).stop();
					infoL.removeAllViews();
				}
				
				LayoutInflater inflater = getActivity().getLayoutInflater();
				// Inflating with infoL as root attaches the layout and returns infoL itself, so
				// the lookups below search the whole info area.
				View callInfoV = inflater.inflate(R.layout.in_call_info, infoL);
				
				ViewGroup callInfoToggleL = (ViewGroup) callInfoV.findViewById(R.id.callInfoToggleLayout);
				callInfoToggleL.setOnClickListener(this);
				
				infoTextView = (TextView) callInfoV.findViewById(R.id.callInfoTextView);
				indicatorImageView = (ImageView) callInfoV.findViewById(R.id.callInfoImageView);
				
				// Display overlay only if it hasn't been dismissed
				if (overlayVisible) {
					// overlayVisible is static, so once any instance removes the overlay, later
					// instances in the same process do not inflate it again.
					LayoutInflater inflater2 = getActivity().getLayoutInflater();
					View callInfoOverlayV = inflater2.inflate(R.layout.in_call_info_overlay, infoL);
					
					ImageView callInfoOverlayIv = (ImageView) callInfoOverlayV.findViewById(R.id.callInfoOverlayImageView);
					callInfoOverlayIv.setOnClickListener(this);
					
					// Start the animation
					Animation infoFadeInFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fade_out);
					callInfoOverlayIv.startAnimation(infoFadeInFadeOutAnimation);
				}
			}
			
			// State 4 shows the value for the current infoMode with its icon; state 5 shows the
			// ending text and hides the icon.
			if (infoTextView != null && indicatorImageView != null) {
				switch (state) {
				case 4:
					String text = currentValueText();
					infoTextView.setText(text);
					
					indicatorImageView.setVisibility(View.VISIBLE);
					indicatorImageView.setImageDrawable(currentIcon());
					break;
				case 5:
					infoTextView.setText(R.string.ending_call);
					
					indicatorImageView.setVisibility(View.GONE);
					break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.callInfoToggleLayout:
		case R.id.callInfoOverlayImageView:
			// Cycles 0, 1, 2, 0: elapsed time, remaining value, remaining time.
			infoMode = (infoMode + 1) % 3;
			
			// Redraws at once so the new mode shows without waiting for the next tick.
			updateDisplay(CallbackStateManager.getState(getActivity()));

			ViewGroup callInfoL = (ViewGroup) getView().findViewById(R.id.callInfoLayout);
			
			// Remove the information add-on containing instructions on click-to-toggle-info functionality 
			// Once removed, it is not shown again
			ViewGroup callInfoOverlayL = (ViewGroup) callInfoL.findViewById(R.id.callInfoOverlayLayout);
			// Found only until the first tap removes it; clearing the static flag then keeps it
			// from being inflated again.
			if (callInfoOverlayL != null) {
				callInfoL.removeView(callInfoOverlayL);
				
				overlayVisible = false;
			}
			
			break;
		case R.id.exitOrEndButton:
			exitOrEnd();
			
			break;
		case R.id.infoImageView:
			showInfo();
			
			break;
		}
	}
	
	/**
	 * Both branches hand the explanation to the activity through OnCallListener; the SMS case puts
	 * the SMS text before the shared info string.
	 */
	private void showInfo() {
		if (CallbackStateManager.isSmsCallback(getActivity())) {
			String message = getString(R.string.callback_info_sms)
					+ " " +
					getString(R.string.callback_info);
			callListener.onCallError(message);
		} else {
			callListener.onCallFailed(R.string.callback_info);
		}
	}
	
	private void exitOrEnd() {
		// Disable the button to prevent double taps
		Button exitOrEndButton = (Button) getView().findViewById(R.id.exitOrEndButton);
		// Disabled before any action so a second tap cannot start a second cancel or terminate
		// request.
		exitOrEndButton.setEnabled(false);
		
		int state = CallbackStateManager.getState(getActivity());
		
		// Callback request still running => cancel the call task
		if (state == 1) {
			// In state 1 the request task may still be running; its fragment is found by tag and,
			// if present, asked to cancel, which also makes its background code terminate a call
			// the server has already created.
			CallbackCallTaskFragment ceFragment = (CallbackCallTaskFragment) getActivity().getSupportFragmentManager().findFragmentByTag("callback-call-task");
			if (ceFragment != null) {
				ceFragment.cancelTask();
			}
			
			CallbackStateManager.stopCallbackUpdates(getActivity());
		} 
		// SMS callback => just stop the updates
		else if (CallbackStateManager.isSmsCallback(getActivity())) {
			CallbackStateManager.stopCallbackUpdates(getActivity());
		} else {
			terminateCall();
		}
	}
	
	private void terminateCall() {
		// Without a stored call uuid no termination request can be sent, so only the updates are
		// stopped.
		String callUuid = CallbackStateManager.getCallUuid(getActivity());
		// We can't terminate without knowing the call uuid...
		if (TextUtils.isEmpty(callUuid)){
			CallbackStateManager.stopCallbackUpdates(getActivity());
			return;
		}
		
		// The termination runs in a retained headless fragment added under the tag
		// call-terminate-task; that tag is what its onTaskResult reports back as the first
		// argument.
		CallTerminateTaskFragment ctFragment = CallTerminateTaskFragment.newInstance(callUuid);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(ctFragment, "call-terminate-task");
        ft.commit();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (DalApplication.DEBUG) {
			String message = "onCheckedChanged() isChecked: " + isChecked;
		}
		
		// Each change of the check box, including the one made by uncheckMenu, is forwarded to the
		// activity.
		if (isChecked) {
			callbacks.onMenuOn();
		} else {
			callbacks.onMenuOff();
		}
	}
}
