/*
 * Runs as an Android service that keeps a SIP stack (through SipControl) and an XMPP connection
 * running while the app needs them, and relays SIP call progress to bound UI clients. Static
 * helpers reach the single live instance through sInstance, which is set when the service is
 * created and cleared when it is destroyed. Activation follows shouldBeActive: a network must be
 * available and at least one client must be bound or the service must be in the foreground; when a
 * client leaves or the service drops out of the foreground, deactivation is deferred through a
 * 12-second check. SipControl pushes updates into update(). Those updates refresh the cached
 * states, drive notifications, presence and the cellular call listener, and are forwarded to every
 * registered Messenger.
 */
package com.ixvaza.android.sip;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.Toast;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.calls.CallLauncher;
import com.ixvaza.android.calllogs.CallHistoryService;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.feedback.FeedbackTicker;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.notifications.IncomingCallNotification;
import com.ixvaza.android.notifications.MissedCallNotification;
import com.ixvaza.android.notifications.OngoingCallNotification;
import com.ixvaza.android.notifications.OutgoingCallNotifier;
import com.ixvaza.android.sip.SipControl.CallState;
import com.ixvaza.android.sip.SipControl.State;
import com.ixvaza.android.ui.IncomingCallActivity;
import com.ixvaza.android.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.pjsip.pjsua.pjsip_status_code;

/**
 * Implements Observer so that SipControl can push state pairs and call states into update() from
 * whichever thread notifies.
 */
public class DalService extends Service implements Observer {
	/**
	 * Every onBind returns this same binder, so all bound clients share one LocalBinder and its
	 * hold flag.
	 */
	private final LocalBinder binder = new LocalBinder();

	/**
	 * Static helpers copy or test this before use and do nothing, or return false or 0, while it
	 * is null.
	 */
	private static DalService sInstance;

	private SipControl sipControl;
	/**
	 * Written from update() and read through synchronized accessors, because SipControl
	 * notifications and binder callers may run on different threads.
	 */
	private SipControl.State latestState;
	private pjsip_status_code latestPjStatus;
	private CallState callState;
	/**
	 * Created as a synchronized list in onCreate. Each registered Messenger receives every SIP
	 * state pair, and its size decides presence mode and whether the service should stay active.
	 */
	private List<Messenger> clients;
	/**
	 * Becomes true only once activate() finds both a network and a stored account. It is cleared
	 * by deactivate(), and every binder call action and static SIP helper is ignored while it is
	 * false.
	 */
	private boolean active;
	private boolean inForeground;
	private Handler handler;
	/**
	 * Created once and reused, so removeCallbacks in scheduleActivationCheck can cancel a check
	 * that is still pending.
	 */
	private Runnable activationCheckTask;
	private PhoneStateListener phoneStateListener;

	private synchronized CallState getCallState() {
		return callState;
	}

	private synchronized State getState() {
		return latestState;
	}

	/**
	 * Reads sInstance once into a local, so a concurrent onDestroy clearing the field cannot null
	 * it between the check and the read.
	 */
	public static boolean isActive() {
		DalService thisInstance = sInstance;
		if (thisInstance == null) return false;
		return thisInstance.active;
	}

	/**
	 * A call counts as active for any recorded call state except CALL_DISCONNECTED. A null state,
	 * before SipControl reports one, counts as no call.
	 */
	public static boolean isCallActive() {
		DalService thisInstance = sInstance;
		final CallState state = thisInstance == null ? null : thisInstance.getCallState();
		return state != null && state != CallState.CALL_DISCONNECTED;
	}

	public static boolean isRunning() {
		return sInstance != null;
	}

	/**
	 * Runs after a call disconnects or errors. When CallLauncher.active was set by INCOMING_CALL,
	 * it treats the call as incoming and schedules a call-history refresh; otherwise it schedules
	 * a general update without the owned sticker list. Either service is asked to wait 4000 ms
	 * before starting.
	 */
	private void restoreAfterCall() {
		if (CallLauncher.active) {
			IncomingCallNotification.dismiss(this);
			// An incoming call that neither started nor ended was never answered, so it is shown
			// as a missed call.
			if (!CallLauncher.callStarted && !CallLauncher.callEnded) {
				final String contactId = binder.getCallerContactId();
				// getCallerContactId returns null when the remote info has no "sip:" before its
				// '@', and then no missed-call notification is posted.
				if (contactId != null) {
					MissedCallNotification.showMissedCall(this, contactId, "",
							binder.getCallerName());
				}
			}

			final Intent intent = new Intent(this, CallHistoryService.class);
			final int CALL_HISTORY_SETTLE_DELAY_TIME_MSEC = 4000;
			intent.putExtra("delay_time", CALL_HISTORY_SETTLE_DELAY_TIME_MSEC);
			ServiceLauncher.startServiceSafely(this, intent);
		} else {

			final Intent intent = new Intent(this, DalUpdateService.class);
			intent.putExtra("exclude_owned_sticker_list", true);
			final long STICKERS_SETTLE_TIME_MSEC = 4000;
			intent.putExtra("delay_time", STICKERS_SETTLE_TIME_MSEC);
			ServiceLauncher.startServiceSafely(this, intent);
		}

		// The flags are cleared only after the checks above have read them, so the next call
		// starts from a clean state.
		CallLauncher.active = false;
		CallLauncher.callStarted = false;
		CallLauncher.callEnded = false;

		final Presence presence = new Presence(Presence.Type.available);
		// With no bound client the user is shown as away; otherwise as available. This replaces
		// the dnd mode set when the call began connecting.
		presence.setMode(getClientCount() == 0 ? Mode.away : Mode.available);
		XmppManager.getInstance(this).asyncSendPresence(presence, true);
	}

	/**
	 * When inactive, this simply activates. When active and the call state is CALL_DISCONNECTED,
	 * it tears everything down and starts again. For any other call state, including none
	 * recorded, it only re-registers SIP and reconnects XMPP without queueing a SIP shutdown.
	 */
	private void reactivate() {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " DalService reactivate() called";
		}
		if (active) {
			if (callState == CallState.CALL_DISCONNECTED) {
				deactivate();
				activate();
			} else {
				final DalAccount account = DalSessionManager.getInstance(this).getAccount();
				if (account != null) {
					sipControl.queueRegister(account.getCustomerEmail(), account.getPassword(),
							account.getProvider());
					XmppManager.getInstance(this).asyncDisconnect();
					XmppManager.getInstance(this).connect(account, false);
				}
			}
		} else {
			activate();
		}
	}

	public static void reactivateService() {
		DalService thisInstance = sInstance;
		if (thisInstance != null) thisInstance.reactivate();
	}

	/**
	 * Stopping foreground can make shouldBeActive false, for example with no client bound. Instead
	 * of deactivating at once, it schedules the delayed check so a client binding within 12
	 * seconds keeps the service active.
	 */
	public static void removeFromForeground(boolean removeNotification) {
		if (sInstance != null) {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " Removing DalService from the foreground";
			}
			sInstance.stopForeground(removeNotification);
			sInstance.inForeground = false;
			if (sInstance.active && !shouldBeActive()) sInstance.scheduleActivationCheck();
		}
	}

	/**
	 * The Handler is created lazily on the looper of the thread that first calls this. Each later
	 * call removes the pending run before posting again, so a burst of calls leaves only one
	 * check, 12 seconds after the last call.
	 */
	private void scheduleActivationCheck() {
		if (handler == null) handler = new Handler();
		if (activationCheckTask == null) {
			activationCheckTask = new Runnable() {

				@Override
				public void run() {
					if (DalApplication.DEBUG) {
						String logText = Thread.currentThread()
								+ " Initiating scheduled activation check for DalService.";
					}
					// Passing false means an already active service is left as it is; the check
					// only activates or deactivates.
					runActivationCheck(false);
				}
			};

		} else {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread()
						+ " Cancelling any pending scheduled activation checks for DalService.";
			}
			handler.removeCallbacks(activationCheckTask);
		}

		final long DELAY_TIME_MSEC = 12000L;

		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread()
					+ " Scheduling an activation check for DalService 12 seconds from now.";
		}
		handler.postDelayed(activationCheckTask, DELAY_TIME_MSEC);
	}

	private synchronized void setPjStatusCode(pjsip_status_code pjStatusCode) {
		this.latestPjStatus = pjStatusCode;
	}

	private synchronized void setCallState(CallState callState) {
		this.callState = callState;
	}

	private synchronized void setState(State latestState) {
		this.latestState = latestState;
	}

	/**
	 * Returns true only when a network is available and either a client is bound or the service is
	 * in the foreground. For example, with the network up, zero clients and no foreground it
	 * returns false. The nested branches only vary the debug text and do not change the result.
	 */
	private static boolean shouldBeActive() {
		if (sInstance == null) return false;
		final boolean withinBounds = NetworkStateMonitor.isNetworkAvailable(sInstance)
				&& (getClientCount() > 0 || sInstance.inForeground);

		if (sInstance.active) {
			if (withinBounds) {
				if (DalApplication.DEBUG) {
					String logText = Thread.currentThread()
							+ " DalService is currently active and should be active.";
				}
			} else {
				if (DalApplication.DEBUG) {
					String logText = Thread.currentThread()
							+ " DalService is currently active but is eligible for deactivation.";
				}
			}
		} else {
			if (withinBounds) {
				if (DalApplication.DEBUG) {
					String logText = Thread.currentThread()
							+ " DalService is currently inactive but should be active.";
				}
			} else {
				if (DalApplication.DEBUG) {
					String logText = Thread.currentThread()
							+ " DalService is currently inactive and does not need to be activated.";
				}
			}
		}
		return withinBounds;
	}

	private void registerPhoneStateListener() {
		// Guards against registering a second listener while one is already attached.
		if (phoneStateListener != null) return;
		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				String s = null;
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						s = "Idle";
						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:
						// A cellular call going off-hook hangs up the SIP call. The binder ignores
						// this when the service is inactive.
						binder.hangUp();
						s = "Off Hook";
						break;

					case TelephonyManager.CALL_STATE_RINGING:
						s = "Ringing";
						break;

					default:
						s = "N/A";
						break;
				}
				if (DalApplication.DEBUG)
					String.format(
							Thread.currentThread()
									+ " onCallStateChanged => state: %s, incomingNumber: %s", s,
							incomingNumber);
			}
		};
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " Registering the phone state listener.";
		}
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void unregisterPhoneStateListener() {
		if (phoneStateListener != null) {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " Unregistering the phone state listener.";
			}
			final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			// Clearing the field allows a later registerPhoneStateListener to attach a fresh
			// listener.
			phoneStateListener = null;
		}
	}

	/**
	 * Posts the register or unregister step to the main looper, so it runs on the main thread
	 * whatever thread update() is called on, and in the order the calls were posted. It is called
	 * with true on INV_EARLY and false on INV_DISCONNECTED.
	 */
	private void updatePhoneListening(final boolean listening) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (listening)
					registerPhoneStateListener();
				else
					unregisterPhoneStateListener();
			}
		};

		new Handler(getMainLooper()).post(r);
	}

	/**
	 * Does nothing when already active. Without a network or an account the service stays
	 * inactive, so a later activation check, client registration or poke can retry.
	 */
	private void activate() {
		if (!active) {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " Activating DalService";
			}
			if (NetworkStateMonitor.isNetworkAvailable(this)) {
				final DalAccount account = DalSessionManager.getInstance(this).getAccount();
				if (account != null) {
					// The stack is initialized before registration is queued, using the same
					// account credentials.
					sipControl.initialize(account.getCustomerEmail(), account.getPassword(),
							account.getRealm());
					sipControl.queueRegister(account.getCustomerEmail(), account.getPassword(),
							account.getProvider());
					XmppManager.getInstance(this).connect(account, true);
					// The flag records that the calls were issued; it does not depend on whether
					// registration or the XMPP connection succeed.
					active = true;
				}
			}
		}
	}

	/**
	 * If the service should be active and already is, it reactivates only when asked; if it is
	 * inactive, it activates. If it should not be active, it deactivates when active. For example,
	 * with the service active, shouldBeActive true and the argument false, nothing happens.
	 */
	public static void runActivationCheck(boolean reactivateIfAlreadyActive) {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " activationCheck() - sDalService: "
					+ sInstance;
		}

		if (sInstance != null) {
			if (shouldBeActive()) {
				if (sInstance.active) {
					if (reactivateIfAlreadyActive) sInstance.reactivate();
				} else {
					sInstance.activate();
				}
			} else {
				if (sInstance.active) sInstance.deactivate();
			}
		}
	}

	/**
	 * Queues a shutdown, then initializes and registers again with the stored account. If no
	 * account is stored, only the shutdown is queued.
	 */
	public static void restartSipStack(boolean showToast) {
		if (sInstance != null && sInstance.sipControl != null && sInstance.active) {
			sInstance.sipControl.queueShutdown();
			final DalAccount account = DalSessionManager.getInstance(sInstance).getAccount();
			if (account != null) {
				sInstance.sipControl.initialize(account.getCustomerEmail(), account.getPassword(),
						account.getRealm());
				sInstance.sipControl.queueRegister(account.getCustomerEmail(),
						account.getPassword(), account.getProvider());
			}

			if (showToast) Toast.makeText(sInstance,
					"SIP stack teardown and restart initiated.", Toast.LENGTH_LONG).show();
		}
	}

	public static void reconnectXmpp(boolean showToast) {
		if (sInstance != null && sInstance.active) {
			final DalAccount account = DalSessionManager.getInstance(sInstance).getAccount();
			if (account != null) {
				XmppManager.getInstance(sInstance).asyncDisconnect();
				XmppManager.getInstance(sInstance).connect(account, false);
			}
			if (showToast) Toast.makeText(sInstance,
					"Disconnecting from XMPP server and then reconnecting.", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * These static SIP helpers act only when an instance exists, SipControl is set and the service
	 * is active; otherwise the request is dropped without any error. This one queues an answer.
	 */
	public static void releaseSipLine() {
		if (sInstance != null && sInstance.sipControl != null && sInstance.active) {
			sInstance.sipControl.queueAnswer();
		}
	}

	public static void holdCall() {
		if (sInstance != null && sInstance.sipControl != null && sInstance.active) {
			sInstance.sipControl.queueOnHold();
		}
	}

	public static void endCall() {
		if (sInstance != null && sInstance.sipControl != null && sInstance.active) {
			sInstance.sipControl.queueHangup();
		}
	}

	public static void refreshSip() {
		if (sInstance != null && sInstance.sipControl != null && sInstance.active) {
			sInstance.sipControl.queueRegistrationUpdate();
		}
	}

	/**
	 * Marks the service as foreground, which by itself satisfies the client condition in
	 * shouldBeActive.
	 */
	@SuppressWarnings("deprecation")
	public static void promoteToForeground(int id, Notification notification) {
		if (sInstance != null) {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread()
						+ " Promoting DalService to the foreground with " + notification;
			}
			// From Android 10 (Q) on, the three-argument form declares the phone-call foreground
			// service type.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				sInstance.startForeground(id, notification);
			else
				sInstance.startForeground(id, notification,
						ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
			sInstance.inForeground = true;
		}
	}

	/**
	 * Does nothing when already inactive. It leaves the SipControl observer and any phone state
	 * listener in place.
	 */
	private void deactivate() {
		if (active) {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " Deactivating DalService";
			}
			sipControl.queueShutdown();
			XmppManager.getInstance(this).asyncDisconnect();
			active = false;
		}
	}

	public static int getClientCount() {
		if (sInstance != null && sInstance.clients != null) return sInstance.clients.size();
		return 0;
	}

	/**
	 * Maps a pjsip status to a cause label and appends its numeric swigValue in parentheses. For
	 * example, PJSIP_SC_BUSY_HERE gives "User Busy (" plus that value plus ")". Codes not listed
	 * get "Unspecified". A null argument makes the enum switch throw a NullPointerException.
	 */
	public static String describeStatusCode(pjsip_status_code statusCode) {
		final StringBuilder builder = new StringBuilder();

		switch (statusCode) {
			case PJSIP_SC_OK:
				builder.append("Normal Clearing");
				break;

			case PJSIP_SC_ACCEPTED:
				builder.append("Accepted");
				break;

			case PJSIP_SC_UNAUTHORIZED:
			case PJSIP_SC_PAYMENT_REQUIRED:
			case PJSIP_SC_FORBIDDEN:
			case PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED:
			case PJSIP_SC_DECLINE:
				builder.append("Call Rejected");
				break;

			case PJSIP_SC_NOT_FOUND:
				builder.append("Unallocated Number");
				break;

			case PJSIP_AC_AMBIGUOUS:
			case PJSIP_SC_DOES_NOT_EXIST_ANYWHERE:
				builder.append("No Route To Destination");
				break;

			case PJSIP_SC_REQUEST_TIMEOUT:
				builder.append("Request Timeout");
				break;

			case PJSIP_SC_SERVER_TIMEOUT:
				builder.append("Server Timeout");
				break;

			case PJSIP_SC_GONE:
				builder.append("Number Changed");
				break;

			case PJSIP_SC_REQUEST_ENTITY_TOO_LARGE:
			case PJSIP_SC_REQUEST_URI_TOO_LONG:
			case PJSIP_SC_UNSUPPORTED_URI_SCHEME:
			case PJSIP_SC_BAD_EXTENSION:
			case PJSIP_SC_EXTENSION_REQUIRED:
			case PJSIP_SC_INTERVAL_TOO_BRIEF:
			case PJSIP_SC_VERSION_NOT_SUPPORTED:
			case PJSIP_SC_MESSAGE_TOO_LARGE:
				builder.append("Interworking");
				break;

			case PJSIP_SC_TEMPORARILY_UNAVAILABLE:
				builder.append("No User Response");
				break;

			case PJSIP_SC_BAD_REQUEST:
			case PJSIP_SC_CALL_TSX_DOES_NOT_EXIST:
			case PJSIP_SC_INTERNAL_SERVER_ERROR:
			case PJSIP_SC_SERVICE_UNAVAILABLE:
				builder.append("Temporary Failure");
				break;

			case PJSIP_SC_BUSY_HERE:
			case PJSIP_SC_BUSY_EVERYWHERE:
				builder.append("User Busy");
				break;

			case PJSIP_SC_ADDRESS_INCOMPLETE:
				builder.append("Invalid Number Format");
				break;

			case PJSIP_SC_NOT_ACCEPTABLE_HERE:
			case PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE:
				builder.append("Incompatible Destination");
				break;

			case PJSIP_SC_BAD_GATEWAY:
				builder.append("Network Out Of Order");
				break;

			case PJSIP_SC_METHOD_NOT_ALLOWED:
				builder.append("Service Unavailable");
				break;

			case PJSIP_SC_NOT_ACCEPTABLE:
			case PJSIP_SC_UNSUPPORTED_MEDIA_TYPE:
			case PJSIP_SC_NOT_IMPLEMENTED:
				builder.append("Service Not Implemented");
				break;

			case PJSIP_SC_LOOP_DETECTED:
			case PJSIP_SC_TOO_MANY_HOPS:
				builder.append("Exchange Routing Error");
				break;

			case PJSIP_SC_REQUEST_TERMINATED:
				builder.append("Request Terminated");
				break;

			default:
				builder.append("Unspecified");
				break;
		}

		return builder.append(" (").append(statusCode.swigValue()).append(")").toString();
	}

	private synchronized pjsip_status_code getPjStatusCode() {
		return latestPjStatus;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " onBind() - Service object: " + this;
		}
		return binder;
	}

	@Override
	public void onCreate() {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " onCreate() - Service object: " + this;
		}
		super.onCreate();
		// The list is created before sInstance is published, so static callers never see a service
		// without a client list.
		clients = Collections.synchronizedList(new ArrayList<Messenger>());

		active = false;
		inForeground = false;
		sipControl = SipControl.getInstance(this);
		sipControl.addObserver(this);
		// Seeds the cached states from SipControl's current values so the getters have something
		// to report before the first update arrives.
		setState(sipControl.getState());
		setCallState(sipControl.getCallState());
		sInstance = this;
		NetworkStateMonitor.getInstance().registerReceiver(this);
		NetworkStateMonitor.getInstance().acquireWifiLock(this);
	}

	@Override
	public void onDestroy() {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " onDestroy() - Service object: " + this;
		}
		super.onDestroy();
		NetworkStateMonitor.getInstance().releaseWifiLock();
		NetworkStateMonitor.getInstance().unregisterReceiver(this);
		// sInstance is cleared before deactivating, so static helpers stop reaching this instance
		// while SIP and XMPP are shut down.
		sInstance = null;
		deactivate();
		sipControl.deleteObserver(this);
	}

	@Override
	public void onRebind(Intent intent) {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " onRebind() - Service object: " + this;
		}
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " onStartCommand() - Service object: " + this;
		}
		if (intent != null) {

			String poke = null;
			Bundle extras = intent.getExtras();

			if (extras != null) {
				poke = extras.getString("incoming_poke");
			}

			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread()
						+ " onStartCommand() - intent extra KEY_INCOMING_POKE: " + poke;
			}

			if (poke != null) {

				final String CALL = "call";
				final String MSG = "msg";

				if (active) {
					if (DalApplication.DEBUG) {
						String logText = Thread.currentThread()
								+ " onStartCommand() - poke found DalService active, attempting recovery.";
					}
					if (poke.equals(CALL)) {
						sipControl.queueRegistrationUpdate();
					} else if (poke.equals(MSG)) {
						final DalAccount account = DalSessionManager.getInstance(this).getAccount();
						if (account != null) XmppManager.getInstance(this).connect(account, true);
					}

				} else {
					if (DalApplication.DEBUG) {
						String logText = Thread.currentThread()
								+ " onStartCommand() - poke found DalService inactive, activating it.";
					}
					activate();
				}
				scheduleActivationCheck();
			}
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (DalApplication.DEBUG) {
			String logText = Thread.currentThread() + " onUnbind() - Service object: " + this;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof SipControl) {
			if (data instanceof Pair) {
				final Pair<SipControl.State, pjsip_status_code> pair = (Pair<SipControl.State, pjsip_status_code>) data;
				setState(pair.first);
				setPjStatusCode(pair.second);
				if (DalApplication.DEBUG) {
					String logText = Thread.currentThread()
							+ " notification from SipControl - latestState: " + pair.first
							+ ", pjStatusCode: " + pair.second;
				}
				switch (pair.first) {
					case INV_CONFIRMED:
						OutgoingCallNotifier.dismissOutgoingCall(this);
						OngoingCallNotification.show(this, null);
						break;

					case INCOMING_CALL:
						// Setting CallLauncher.active here is what makes restoreAfterCall treat
						// the call as incoming once it ends.
						CallLauncher.active = true;
						final String callerName = binder.getCallerName();
						IncomingCallNotification.show(this, "", callerName);
						// On Android 9 (P) and below, the incoming-call screen is launched
						// directly. On later versions only the notification is shown.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
							if (DalApplication.DEBUG) {
								String logText = Thread.currentThread()
										+ " Incoming Call, starting IncomingCallActivity";
							}
							final Intent intent = new Intent(DalService.this,
									IncomingCallActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("extended_binding", true);
							intent.putExtra("com.ixvaza.android.CallerName", callerName);
							// Tells the activity whether any UI client was bound when the call
							// arrived.
							intent.putExtra("com.ixvaza.android.AppActiveUponIncoming",
									!clients.isEmpty());
							startActivity(intent);
						}
						break;

					case INV_DISCONNECTED:
						// Clears the binder's hold flag so the next call's toggleHold starts from
						// not held.
						binder.held = false;
						OutgoingCallNotifier.dismissOutgoingCall(this);
						OngoingCallNotification.dismiss(this);
						restoreAfterCall();
						updatePhoneListening(false);
						break;

					case INV_EARLY:
						updatePhoneListening(true);
						break;

					case INV_CONNECTING:
						final Presence presence = new Presence(Presence.Type.available);
						// Shows do-not-disturb while the call is being set up; restoreAfterCall
						// later resets the mode to away or available.
						presence.setMode(Mode.dnd);
						XmppManager.getInstance(this).asyncSendPresence(presence, true);
						break;

					case CALL_ERROR:
						OutgoingCallNotifier.dismissOutgoingCall(this);
						restoreAfterCall();
						break;

					default:
						// Ignore other states
						break;
				}

				// The list lock must be held while iterating a synchronized list, so
				// registerClient and unregisterClient block until every client has been sent the
				// message.
				synchronized (clients) {
					if (DalApplication.DEBUG) {
						String logText = Thread.currentThread() + " Sending message " + pair.first + " to client(s): " + clients;
					}
					for (Messenger m : clients) {
						// Each client gets its own Message from the pool, since a Message that has
						// been sent belongs to the receiving queue and cannot be sent again.
						Message message = Message.obtain(null, 0, pair);
						try {
							m.send(message);
						} catch (RemoteException e) {
							// The client must have died unexpectedly, so just
							// swallow the exception and move on
							e.printStackTrace();
						}
					}
					if (DalApplication.DEBUG) {
						String logText = Thread.currentThread() + " Done sending message " + pair.first + " to client(s): " + clients;
					}
				}
			} else if (data instanceof CallState) {
				setCallState((CallState) data);
			}
		}
	}

	/**
	 * In-process binder whose methods act on the outer service. The call actions do nothing unless
	 * the service is active.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Tracks whether toggleHold last put the call on hold. The static holdCall does not change
		 * it.
		 */
		private boolean held;

		/**
		 * Only when the count goes from zero to one does this reset the chat last-active time to
		 * 0, set presence (dnd during a call) or activate, and bump the feedback ticker. An update
		 * is skipped when the binding activity is IncomingCallActivity. Registering the same
		 * messenger twice adds two entries.
		 */
		public void registerClient(Messenger messenger, String activityName) {
			clients.add(messenger);
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " Added client messenger. Clients: "
						+ (clients.size() - 1) + " => " + clients.size();
			}
			if (clients.size() == 1) {
				DalChatManager.setLastActiveTime(DalService.this, 0L);
				if (active) {
					final Presence presence = new Presence(Presence.Type.available);
					presence.setMode(isCallActive() ? Mode.dnd : Mode.available);
					XmppManager.getInstance(DalService.this).asyncSendPresence(presence, true);
				} else {
					activate();
				}
				if (!IncomingCallActivity.class.getSimpleName().equals(activityName)) {
					final Intent intent = new Intent(DalService.this, DalUpdateService.class);
					intent.putExtra("exclude_call_history", true);
					intent.putExtra("cancel_if_recent", true);
					ServiceLauncher.startServiceSafely(DalService.this, intent);
				}

				FeedbackTicker.incrementTicker(DalService.this);
			}
		}

		/**
		 * Removes one entry. When the last client leaves, it stores the current time in whole
		 * seconds, sets presence to away (or dnd during a call), and defers any deactivation by 12
		 * seconds.
		 */
		public void unregisterClient(Messenger messenger) {
			clients.remove(messenger);
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " Removed client messenger. Clients: "
						+ (clients.size() + 1) + " => " + clients.size();
			}
			if (clients.isEmpty()) {
				DalChatManager.setLastActiveTime(DalService.this,
						System.currentTimeMillis() / 1000L);
				if (active) {
					final Presence presence = new Presence(Presence.Type.available);
					presence.setMode(isCallActive() ? Mode.dnd : Mode.away);
					XmppManager.getInstance(DalService.this).asyncSendPresence(presence, true);
				}
				if (active && !shouldBeActive()) scheduleActivationCheck();
			}
		}

		/**
		 * Android keeps a service alive while clients are still bound, so this only takes effect
		 * once they have all unbound.
		 */
		public void stopService() {
			if (DalApplication.DEBUG) {
				String logText = Thread.currentThread() + " binder's stopService(): stopping service";
			}
			DalService.this.stopSelf();
		}

		public void setSpeaker(boolean isOn) {
			if (active && sipControl != null) sipControl.queueSpeakerphone(isOn);
		}

		public void reactivate() {
			DalService.this.reactivate();
		}

		public pjsip_status_code getPjStatusCode() {
			return DalService.this.getPjStatusCode();
		}

		public CallState getCallState() {
			return DalService.this.getCallState();
		}

		public State getState() {
			return DalService.this.getState();
		}

		/**
		 * Returns the text between the first "sip:" and the first '@' of the remote info. For
		 * example, "\"Ann\" <sip:1234@host>" gives "1234". It returns null when the info is null,
		 * has no "sip:", has no '@', has the '@' before "sip:", or has nothing between them.
		 */
		public String getCallerContactId() {
			final String info = sipControl.getRemoteInfo();
			String contactId = null;
			if (info != null) {
				final String SIP_URI = "sip:";
				final int atSignIndex = info.indexOf('@');
				int start = info.indexOf(SIP_URI);
				if (start != -1) {
					start += SIP_URI.length();
					if (start < atSignIndex) {
						contactId = info.substring(start, atSignIndex);
					}
				}
			}
			if (DalApplication.DEBUG) {
				String logText = "getCallerContactId() contactId: " + contactId;
			}
			return contactId;
		}

		/**
		 * Needs the remote info to start with a double quote. Because the inner group is greedy,
		 * it captures everything up to the last quote in the string. For example, "\"Ann\"
		 * <sip:1234@host>" gives "Ann". It returns "Unknown" for null info or info without a
		 * leading quote.
		 */
		public String getCallerName() {
			final String info = sipControl.getRemoteInfo();
			if (info != null) {
				final Pattern pattern = Pattern.compile("^(\"(.*)\").*");
				final Matcher matcher = pattern.matcher(info);
				if (matcher.matches()) {
					if (DalApplication.DEBUG)
						matcher.group();
					return matcher.group(2);
				}
			}
			return "Unknown";
		}

		public void makeCall(String number) {
			if (active) {
				final String dest = number;
				// Queues a call to an ordinary number, while makeP2pCall below calls another user
				// by contact id.
				sipControl.queueCallPstn(dest);
			}
		}

		public void makeP2pCall(String callerContactId) {
			if (active) {
				sipControl.queueCallP2p(callerContactId);
			}
		}

		public void hangUp() {
			if (active) {
				sipControl.queueHangup();
			}
		}

		public void setMute(boolean muteFlag) {
			if (active) {
				sipControl.queueMute(muteFlag);
			}
		}

		public void setGain(float gain) {
			if (active) {
				sipControl.queueRxLevel(gain);
			}
		}

		public void toggleHold() {
			if (active) {
				// The hold flag follows the boolean the queue call returns. When held, a true from
				// queueOffHold clears the flag and a false keeps it set. When not held, the return
				// of queueOnHold becomes the new flag.
				held = held ? !sipControl.queueOffHold() : sipControl.queueOnHold();
			}
		}

		public void reinvite() {
			if (active) {
				sipControl.queueReinvite();
			}
		}

		public void sendDtmf(String digitString) {
			if (active) {
				// The whole digit string is passed to SipControl in one queued request.
				sipControl.queueDtmf(digitString);
			}
		}
	}// LocalBinder
}
