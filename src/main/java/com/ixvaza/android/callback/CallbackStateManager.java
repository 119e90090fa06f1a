/*
 * Tracks a callback call through numbered states kept in the "dal_prefs" shared preferences and
 * announces each change with a broadcast. saveCallbackData stores the request and moves to state
 * 1. startAwaitingCall stores the call UUID, moves to state 2 and registers a phone-state
 * listener, which sets 3 on ringing and 4 on off-hook while updates are enabled. When the phone
 * goes idle after a call, the listener resets the state to 0 and unregisters itself. If a network
 * is available it also starts a six-second timer that then launches DalUpdateService.
 * stopCallbackUpdates disables listener-driven updates and resets to 0; markTerminating sets 5.
 */
package com.ixvaza.android.callback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.NetworkStateMonitor;

public class CallbackStateManager {

	private static final String TAG = "" + "";

	/**
	 * While false, ringing and off-hook events still mark a call as in progress but leave the
	 * stored state unchanged.
	 */
	private static boolean updateStates = false;
	/**
	 * Set only by ringing or off-hook, so an idle event without one of those before it leaves the
	 * state alone.
	 */
	private static boolean callInProgress = false;
	/**
	 * Non-null while registered; its presence blocks a second registration.
	 */
	private static PhoneStateListener phoneStateListener = null;

	/**
	 * Leaves the listener registered; it is removed only by an idle event after a call.
	 */
	public static void stopCallbackUpdates(final Context context) {
		CallbackStateManager.updateStates = false;
		CallbackStateManager.setState(context, 0);
	}

	/**
	 * Sets updateStates even when a listener already exists, so calling startAwaitingCall again
	 * after stopCallbackUpdates turns updates back on without adding a listener.
	 */
	private static void registerPhoneStateListener(final Context context) {
		CallbackStateManager.updateStates = true;

		if (CallbackStateManager.phoneStateListener != null) {
			return;
		}

		final Context appContext = context.getApplicationContext();
		// Cleared for the new listener, so only ringing or off-hook events it sees can lead to the
		// end-of-call handling.
		CallbackStateManager.callInProgress = false;

		CallbackStateManager.phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(final int state,
					final String incomingNumber) {
				String stateString = "";
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					stateString = "Idle";
					// The reset to state 0 happens even when updateStates is false. The listener
					// then unregisters itself before the account update is scheduled.
					if (CallbackStateManager.callInProgress) {

						CallbackStateManager.callInProgress = false;
						CallbackStateManager.setState(appContext, 0);
						unregisterPhoneStateListener(appContext);

						scheduleAccountUpdate(appContext);

					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					stateString = "Ringing";
					CallbackStateManager.callInProgress = true;
					if (CallbackStateManager.updateStates) {
						CallbackStateManager.setState(appContext, 3);
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					stateString = "Off Hook";
					CallbackStateManager.callInProgress = true;
					if (CallbackStateManager.updateStates) {
						CallbackStateManager.setState(appContext, 4);
					}
					break;
				}
				if (DalApplication.DEBUG) {
					String.format(
							Thread.currentThread()
									+ " onCallStateChanged"
									+ " => sUpdateCallbackStates: %s, state: %s, incomingNumber: %s",
							CallbackStateManager.updateStates, stateString,
							incomingNumber);
				}
			}
		};

		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					Thread.currentThread()
							+ " registering the phone state listener.")
					.toString();
		}
		((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).listen(
				CallbackStateManager.phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Defaults to true when nothing was saved; the debug text reads true as SMS.
	 */
	public static boolean isSmsCallback(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		final boolean callType = prefs.getBoolean(
				"callback_key_call_type", true);

		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					"Callback call type retrieved: "
							+ (callType ? "SMS" : "Internet")).toString();
		}

		return callType;
	}

	public static String getCallUuid(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		final String callUuid = prefs.getString(
				"callback_key_call_uuid", null);
		if (DalApplication.DEBUG) {
			new StringBuilder().append("Callback call UUID retrieved: "
					+ callUuid).toString();
		}

		return callUuid;
	}

	public static int getCallRate(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		// -1 when no callback data was ever saved.
		final int charge = prefs.getInt("callback_key_charge", -1);
		if (DalApplication.DEBUG) {
			new StringBuilder().append("Callback charge retrieved: " + charge)
					.toString();
		}

		return charge;
	}

	public static String getCalleeNumber(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		final String destNumber = prefs.getString(
				"callback_key_dest_number", null);
		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					"Callback destination number retrieved: " + destNumber)
					.toString();
		}

		return destNumber;
	}

	public static int getCallTimeLimit(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		final int maxCallLength = prefs.getInt(
				"callback_key_max_call_length", -1);
		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					"Callback max call length retrieved: " + maxCallLength)
					.toString();
		}

		return maxCallLength;
	}

	public static int getState(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		final int callbackState = prefs.getInt(
				"callback_key_state", 0);

		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					"Callback state retrieved: "
							+ CallbackStateManager.getStateName(callbackState))
					.toString();
		}

		return callbackState;
	}

	public static long getCallStartTime(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
		// Returns the current time when no state change was ever stored.
		final long stateTime = prefs.getLong(
				"callback_key_state_time",
				System.currentTimeMillis());

		if (DalApplication.DEBUG) {
			new StringBuilder().append("Callback state time retrieved: "
					+ stateTime).toString();
		}

		return stateTime;
	}

	public static void markTerminating(final Context context) {
		CallbackStateManager.setState(context, 5);
	}

	/**
	 * Clears any old UUID, so the new request data is never paired with an earlier call's id;
	 * startAwaitingCall stores the new one. The state moves to 1 only after the values are
	 * applied.
	 */
	public static void saveCallbackData(final Context context,
			final boolean callType, final CallbackCallData callRequest) {
		final SharedPreferences.Editor editor = context
				.getSharedPreferences("dal_prefs",
						Context.MODE_PRIVATE).edit();

		editor.putBoolean("callback_key_call_type",
				callType);
		editor.putString("callback_key_dest_number",
				callRequest.remoteNumber);
		editor.putInt("callback_key_charge",
				callRequest.rate);
		editor.putInt("callback_key_max_call_length",
				callRequest.credit);
		editor.putString("callback_key_call_uuid", null);

		editor.apply();

		CallbackStateManager.setState(context, 1);
	}

	public static void startAwaitingCall(final Context context,
			final String callUuid) {
		final SharedPreferences.Editor editor = context
				.getSharedPreferences("dal_prefs",
						Context.MODE_PRIVATE).edit();

		editor.putString("callback_key_call_uuid",
				callUuid);

		editor.apply();

		CallbackStateManager.setState(context, 2);

		registerPhoneStateListener(context);
	}

	/**
	 * Network availability is checked twice: before the timer starts, where no network means no
	 * timer, and again when it finishes. The timer runs 6000 ms with ticks every 1000 ms, and the
	 * ticks only produce debug output.
	 */
	private static void scheduleAccountUpdate(
			final Context context) {
		if (!NetworkStateMonitor.isNetworkAvailable(context)) {
			return;
		}

		new CountDownTimer(6000,
				1000) {
			@Override
			public void onFinish() {
				if (NetworkStateMonitor.isNetworkAvailable(context)) {
					final Intent updateIntent = new Intent(context,
							DalUpdateService.class);
					updateIntent
							.putExtra(
									"exclude_owned_sticker_list",
									true);
					// The extra is set to true on the update request.
					ServiceLauncher.startServiceSafely(context, updateIntent);
				}
			}

			@Override
			public void onTick(final long millisUntilFinished) {
				if (DalApplication.DEBUG) {
					new StringBuilder().append(
							Thread.currentThread()
									+ " Seconds remaining until post-call account update: "
									+ (millisUntilFinished / 1000)).toString();
				}
			}
		}.start();
	}

	/**
	 * Does nothing when no listener is registered. Clearing the field lets a later
	 * registerPhoneStateListener create a new one.
	 */
	private static void unregisterPhoneStateListener(final Context context) {
		if (CallbackStateManager.phoneStateListener != null) {
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						Thread.currentThread()
								+ " unregistering the phone state listener.")
						.toString();
			}
			((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).listen(
					CallbackStateManager.phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			CallbackStateManager.phoneStateListener = null;
		}
	}

	/**
	 * Reads the stored state first and writes and broadcasts only on a real change, so a repeated
	 * state keeps its original timestamp. Example: stored 2, setState(2) does nothing; setState(3)
	 * stores 3 with the current time and broadcasts ACTION_CALLBACK_STATE_CHANGE with
	 * callbackState 3.
	 */
	private static void setState(final Context context,
			final int callbackState) {
		final int oldState = CallbackStateManager.getState(context);
		if (callbackState != oldState) {
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						"Callback state changing from "
								+ CallbackStateManager
										.getStateName(oldState)
								+ ""
								+ CallbackStateManager
										.getStateName(callbackState)).toString();
			}
			final SharedPreferences.Editor editor = context
					.getSharedPreferences("dal_prefs",
							Context.MODE_PRIVATE).edit();

			editor.putInt("callback_key_state",
					callbackState);
			editor.putLong("callback_key_state_time",
					System.currentTimeMillis());
			editor.apply();
			final Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.ixvaza.android.ACTION_CALLBACK_STATE_CHANGE");
			broadcastIntent.putExtra(
					"callbackState",
					callbackState);
			context.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Maps the state numbers 0 to 5 to names for debug output; any other value gives UNKNOWN.
	 */
	public static String getStateName(final int callbackState) {
		switch (callbackState) {
		case 0:
			return "CALLBACK_STATE_IDLE";
		case 1:
			return "CALLBACK_STATE_REQUESTING_CALL";
		case 2:
			return "CALLBACK_STATE_AWAITING_CALL";
		case 3:
			return "CALLBACK_STATE_RINGING";
		case 4:
			return "CALLBACK_STATE_IN_CALL";
		case 5:
			return "CALLBACK_STATE_TERMINATING";
		default:
			return "UNKNOWN";
		}
	}
}
