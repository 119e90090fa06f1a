/*
 * Runs a pjsua-based SIP user agent (initialization, account registration, outgoing and incoming
 * calls, in-call audio control) from one dedicated control thread. The package-level queue and
 * initialize methods store their parameters in fields, append an Action to a shared queue under
 * the object monitor and call notifyAll; run() waits on that queue, polls one action at a time and
 * dispatches it to a private method that calls pjsua. pjsua reports events through PjsipCallback,
 * which updates the state, call state and active call id and notifies Observers with either a
 * CallState or a Pair of State and status code. INITIALIZE must succeed before registration or
 * calls work, and SHUTDOWN destroys the library and clears the initialized flag so that a later
 * INITIALIZE starts over.
 */
package com.ixvaza.android.sip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.util.AudioTuning;
import com.ixvaza.android.util.CallDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Queue;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.csipsimple_config;
import org.pjsip.pjsua.dynamic_factory;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_cred_data_type;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;
import org.pjsip.pjsua.pjsua_call_setting;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_stun_use;
import org.pjsip.pjsua.pjsua_transport_config;

/**
 * Process-wide singleton that is also an Observable. Observers are notified on whichever thread
 * makes the change: the control thread for queued actions, or the thread that delivers the pjsua
 * callbacks.
 */
public class SipControl extends Observable implements Runnable {
    private static final String TAG = "SipControl";

    /**
     * Fine-grained user agent state delivered to observers as the first element of a Pair. INV_*
     * values mirror the pjsip invite session states, and the *_ERROR values report failures of the
     * matching step.
     */
    public enum State {
        INITIALIZING,
        INIT_COMPLETE,
        REGISTERING,
        REGISTRATION_COMPLETE,
        INV_CALLING,
        INV_EARLY,
        INV_CONNECTING,
        INV_CONFIRMED,
        INV_DISCONNECTED,
        INCOMING_CALL,
		LIBRARY_LOAD_ERROR,
		INITIALIZATION_ERROR,
        UA_ACCOUNT_ERROR,
        REGISTRATION_ERROR,
        REGISTRATION_CREDENTIALS_ERROR,
        CALL_ERROR,
        UNREGISTERING,
        UNREGISTERED
    }

    /**
     * Coarse call status that the queue methods check before accepting in-call requests such as
     * mute, hold or DTMF.
     */
    public enum CallState {
        CALL_DISCONNECTED,
        CALL_CONNECTING,
        CALL_CONNECTED,
        CALL_INCOMING
    }

    @SuppressWarnings("WeakerAccess")
    public enum CallType {
        P2P, PSTN
    }

    @SuppressWarnings("WeakerAccess")
    public enum Transport {
        TCP, UDP
    }

    /**
     * SIP response codes sent by this class: RINGING and BUSY from the incoming call callback, OK
     * when an incoming call is answered.
     */
    private enum SipCode {
        TRYING (100), RINGING (180), CALL_FORWARDED (181), QUEUED (182), OK (200),
        BUSY (486), UNAVAILABLE (480), DECLINE (603);

        /**
         * Numeric SIP status code passed directly to pjsua.call_answer or pjsua.call_hangup.
         */
        public int value;

        SipCode(int i) {
            this.value = i;
        }
    }

    // Actions queued for the control thread and handled in run().
    private enum Action {
        INITIALIZE,
        REGISTER,
        UNREGISTER,
        UPDATE_REGISTRATION,
        SET_P2P_CODEC_PRIORITIES,
        CALL_PSTN,
        CALL_P2P,
        CALL_UPDATE,
        CALL_REQUEST_OPTIONS,
        HANGUP,
        SEND_DTMF_TONE,
        HOLD_ON,
        HOLD_OFF,
        SPEAKER_PHONE_ON,
        SPEAKER_PHONE_OFF,
        MUTE,
        UNMUTE,
        ADJUST_CALL_RX_LEVEL,
        ADJUST_CALL_TX_LEVEL,
        ANSWER_INCOMING_CALL,
        SET_EC,
        SHUTDOWN
    }

    /**
     * Set once by the static initializer. run() checks it before processing any action.
     */
    private static boolean libraryLoaded;
    /**
     * Codec ids in the name/clock rate/channel count form that pjsua.codecs_get_id returns.
     * setCodecPriorities matches them by exact string, and a codec's position in a priorities list
     * sets its priority.
     */
    private static final List<String> p2pCodecPriorities, p2pCodecFallbacks,
            pstnCodecPriorities, pstnCodecFallbacks;
    /**
     * Holds the application context rather than an Activity, because getInstance always passes
     * getApplicationContext().
     */
    @SuppressLint("StaticFieldLeak")
    private static SipControl instance;

    static {
        // Link errors and security errors are caught here so that loading the class never fails.
        // The outcome is kept in libraryLoaded, and run() reports it as LIBRARY_LOAD_ERROR.
        try {
            System.loadLibrary("stlport_shared");
            System.loadLibrary("pjsipjni");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "SIP library load error - UnsatisfiedLinkError", ule);
            libraryLoaded = false;
        } catch (SecurityException se) {
            Log.e(TAG, "SIP library load error - SecurityException", se);
            libraryLoaded = false;
        }

        // Note: Any codec on neither list below will still be used if available,
        // with a priority just below the preferred codecs.

        // Preferred P2P codecs, highest priority first.
        p2pCodecPriorities = Arrays.asList("opus/16000/1", "G722/16000/1",
                                           "speex/16000/1", "ILBC/8000/1",
                                           "PCMU/8000/1", "GSM/8000/1");
        // P2P codecs that get the default (lowest) priority.
        p2pCodecFallbacks = Arrays.asList("speex/8000/1", "speex/32000/1");

        // Preferred PSTN codecs, highest priority first.
        pstnCodecPriorities = Arrays.asList("opus/16000/1", "G722/16000/1", "ILBC/8000/1",
                                            "speex/16000/1", "PCMU/8000/1", "GSM/8000/1");
        // PSTN codecs that get the default (lowest) priority.
        pstnCodecFallbacks = Arrays.asList("speex/32000/1", "speex/8000/1");
    }

    private Context context;
    /**
     * Audio routing helper. Speakerphone, headset, volume, call type and wake lock changes all go
     * through it.
     */
    private CallDeviceManager audioRouter;
    /**
     * Parameters written by the synchronized queue methods and read later on the control thread
     * when the matching action runs. dtmfDigits, for example, is read by sendDtmf.
     */
    private String userName, password, domain, p2pAddress, pstnNumber, remoteInfo, authToken,
            eaToken, dtmfDigits;
	/**
	 * True only between a successful initializePjsua() and destroyPjsua(). Both sipInitialize and
	 * setCodecPriorities check it.
	 */
	private boolean initialized;
    /**
     * pjsua handles. activeCallId is the target of every in-call action. ignoredCallId holds the
     * id of a call that was rejected as busy, and -1 means none.
     */
    private int activeAccountId, activeCallId, ignoredCallId;
    /**
     * Gains applied to the active call's conference port: rxLevel for playback and txLevel for the
     * microphone. A level of 0 silences the port, which is how setMicMuted mutes.
     */
    private float rxLevel, txLevel;
    /**
     * Volatile because on_call_media_state reads it on the callback thread while setMicMuted
     * writes it on the control thread.
     */
    private volatile boolean micMuted;
    private Thread controlThread;
    /**
     * Guarded by this object's monitor. Every add is followed by notifyAll so that run() or the
     * timed wait in sipInitialize wakes up.
     */
    private Queue<Action> actionQueue;
    private State state;
    private CallState callState;
    private Transport transport;

    private SipControl(Context context) {
        this.context = context;
        // Fixed to the audio router's singleton for the application context.
        this.audioRouter = CallDeviceManager.getInstance(context);
        this.actionQueue = new LinkedList<>();
        this.initialized = false;
        this.state = State.INITIALIZING;
        this.callState = CallState.CALL_DISCONNECTED;
        this.transport = Transport.TCP; // Default transport.

        // Instantiate our control thread.
        controlThread = new Thread(this);
        // The thread starts from the constructor, so run() is already waiting on the empty queue
        // when getInstance returns.
        controlThread.setPriority(Thread.NORM_PRIORITY);
        // The handler only logs. After an uncaught exception the control thread has ended, and
        // later queued actions stay in the queue unprocessed.
        controlThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if(DalApplication.DEBUG) Log.d(TAG, "Uncaught exception thrown from control thread. " +
                        "Thread: " + t + " Throwable: " + e);
            }
        });
        controlThread.start();
    }

    /**
     * Returns the codec ids in pjsua's own index order, from 0 to codecs_get_nbr() - 1.
     * setCodecPriorities numbers unlisted codecs in this order.
     */
    private List<String> getAvailableCodecs() {
        List<String> codecs = new ArrayList<>();
        int nCodecs = pjsua.codecs_get_nbr();
        if(DalApplication.DEBUG) Log.d(TAG, "Available codecs: " + nCodecs);

        for (int i = 0; i < nCodecs; i++) {
            pj_str_t name = pjsua.codecs_get_id(i);
            String codecName = name.getPtr();
            if(DalApplication.DEBUG) Log.d(TAG, "Codec " + codecName);
            codecs.add(codecName);
        }

        return codecs;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance and one
     * control thread. run() sets instance back to null when the native library failed to load.
     */
    static synchronized SipControl getInstance(Context context) {
        if (instance == null) {
            instance = new SipControl(context.getApplicationContext());
        }

        return instance;
    }

    // Sets call state and notifies any listeners.
    private void setCallState(CallState state) {
        // Observable.notifyObservers does nothing unless setChanged() was called first, so every
        // setter marks the object changed before notifying.
        this.callState = state;
        setChanged();
        notifyObservers(callState);
    }

    // Sets state and status and notifies any listeners.
    private void setStateWithStatus(State state, pjsip_status_code status) {
        // Observers receive a Pair of the new State and a pjsip status code. The code is non-null
        // only for a disconnect that carries status text.
        this.state = state;
        setChanged();
        notifyObservers(new Pair<State, pjsip_status_code>(this.state, status));
    }

    // Sets state and notifies any listeners.
    private void setState(State state) {
        // Sends the new state with a null status code.
        setStateWithStatus(state, null);
    }

    /**
     * Returns without doing anything before initialization or after SHUTDOWN. Otherwise it walks
     * every available codec and gives it a priority from the selected lists, in the range 0 to
     * 255.
     */
    private void setCodecPriorities(CallType callType) {
        if (!initialized) {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread()
                    + " setCodecPriorities() called but SIP library not initialized - aborting.");
            return;
        }

        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Setting codec priorities for "
                + callType);

        List<String> codecPriorities, codecFallbacks;

        // Any other call type uses the P2P lists.
        if (callType.equals(CallType.P2P)) {
            codecPriorities = p2pCodecPriorities;
            codecFallbacks = p2pCodecFallbacks;
        } else if (callType.equals(CallType.PSTN)) {
            codecPriorities = pstnCodecPriorities;
            codecFallbacks = pstnCodecFallbacks;
        } else {
            codecPriorities = p2pCodecPriorities;
            codecFallbacks = p2pCodecFallbacks;
        }

        // Counts unlisted codecs so that each one gets a slightly lower priority than the one
        // before it, in available-codec order.
        int fallbackPriority = 0;

        for (String codec : getAvailableCodecs()) {
            // A codec priority ranges from 0 (default) to 255 (highest).

            int priority;
            // Returns -1 when the codec is not in the priorities list. The match is an exact
            // string comparison.
            int index = codecPriorities.indexOf(codec);

            if (index != -1) {
                // The first listed codec gets 255. For P2P, opus/16000/1 (index 0) gets 255 and
                // GSM/8000/1 (index 5) gets 250.
                priority = 255 - index;
            } else if (codecFallbacks.contains(codec)) {
                priority = 0;
            } else { // any other codecs we don't care about
                // With six preferred codecs, the first unlisted codec gets 255 - 6 - 0 = 249 and
                // the second gets 248. Both stay below every preferred codec and above the
                // fallbacks at 0.
                priority = 255 - codecPriorities.size() - fallbackPriority;
                fallbackPriority++;
            }

            if (DalApplication.DEBUG) Log.d(TAG, "Setting codec priority of " + codec + " to "
                    + priority);

            pj_str_t codecStr = pjsua.pj_str_copy(codec);
            // The cast to short is safe because all computed priorities here fall in 0..255, given
            // the short lists and the small number of available codecs.
            pjsua.codec_set_priority(codecStr, (short) priority);
        }
    }

    /**
     * Applies the stored rxLevel only while a call is connecting or connected. If the call has no
     * conference port yet (-1), the level stays in rxLevel and on_call_media_state applies it once
     * media becomes active.
     */
    private void adjustRxLevel() {
        if (callState == CallState.CALL_CONNECTING || callState == CallState.CALL_CONNECTED) {
            int confPort = pjsua.call_get_conf_port(activeCallId);

            if (confPort != -1) {
                if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " adjusting RX level to "
                        + rxLevel + " for port " + confPort);
                int status = pjsua.conf_adjust_rx_level(confPort, rxLevel);
                if (status != pjsuaConstants.PJ_SUCCESS) {
                    Log.e(TAG, "Failure calling conf_adjust_rx_level: "
                            + pjsua.get_error_message(status).getPtr());
                }
            }
        }
    }

    /**
     * Applies txLevel in the same way as adjustRxLevel, with the same rules for call state and
     * conference port.
     */
    private void adjustTxLevel() {
        if (callState == CallState.CALL_CONNECTING || callState == CallState.CALL_CONNECTED) {
            int confPort = pjsua.call_get_conf_port(activeCallId);

            if (confPort != -1) {
                if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " adjusting TX level to "
                        + txLevel + " for port " + confPort);
                int status = pjsua.conf_adjust_tx_level(confPort, txLevel);
                if (status != pjsuaConstants.PJ_SUCCESS) {
                    Log.e(TAG, "Failure calling conf_adjust_tx_level: "
                            + pjsua.get_error_message(status).getPtr());
                }
            }
        }
    }

    /**
     * Sends an OPTIONS request inside the active call's dialog. Failures are only logged, and no
     * state changes.
     */
    private void sendRequestOptions() {
        pj_str_t method = pjsua.pj_str_copy("OPTIONS");

        int status = pjsua.call_send_request(activeCallId, method, null);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua_call_send_request: "
                    + pjsua.get_error_message(status).getPtr());
        }
    }

    private void updateCall() {
        // Sends an UPDATE for the active call with no option flags and no extra message data.
        // Failures are only logged.
        int status = pjsua.call_update(activeCallId, 0, null);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG,
                    "Failure calling pjsua_call_update: " + pjsua.get_error_message(status).getPtr());
        }
    }

    private void hangupCall() {
        // Status code 0 leaves pjsua to pick the response or request used to end the call. The
        // resulting disconnect arrives later through on_call_state.
        int status = pjsua.call_hangup(activeCallId, 0, null, null);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua_call_hangup: " + pjsua.get_error_message(status).getPtr());
        }
    }

    /**
     * Builds the stack in the order create, configure, init, create one transport, start, and
     * returns true only if every step succeeded. It expects domain to be set already, because the
     * STUN domain is taken from it.
     */
    private boolean initializePjsua() {
        int status;

        // Create PJSUA.
        status = pjsua.create();
        if(DalApplication.DEBUG) Log.d(TAG, "pjsua.create() => " + status);

        // Assert/Check Status.
        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failed to create jsua.");
            return false; // Failure!
        }

        // Configure PJSUA defaults.
        //// Pjsua configuration.
        pjsua_config cfg = new pjsua_config();
        pjsua.config_default(cfg);
        cfg.setUser_agent(pjsua.pj_str_copy("Vocalink"));
        // Routes the native callbacks through the wrapper, which delivers them to the Java
        // Callback object registered below.
        cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);
        // pjsua runs a single worker thread of its own.
        cfg.setThread_cnt(1);

        // Fixed list of four name servers for pjsua's resolver. The count is taken from the array
        // length, so the two values always agree.
        pj_str_t[] nameServer = new pj_str_t[4];
        nameServer[0] = pjsua.pj_str_copy("8.8.8.8");
        nameServer[1] = pjsua.pj_str_copy("8.8.4.4");
        nameServer[2] = pjsua.pj_str_copy("208.67.222.222");
        nameServer[3] = pjsua.pj_str_copy("208.67.220.220");
        cfg.setNameserver_count(nameServer.length);
        cfg.setNameserver(nameServer);
        cfg.setStun_domain(pjsua.pj_str_copy(this.domain)); // Domain == Stun domain

        // Check auto stun resolve preference
        if (SettingsPreferences.isStun2MappingEnabled(context)) {
            cfg.setStun_map_use_stun2(pjsuaConstants.PJ_TRUE);
        }
	
	    //// Callback declaration.
        Callback cb = new PjsipCallback();
        pjsua.setCallbackObject(cb);

        //// Logging configuration.
        pjsua_logging_config log = new pjsua_logging_config();
        pjsua.logging_config_default(log);
        // Keeps native logging to level 1 and turns off logging of whole SIP messages.
        log.setConsole_level(1);
        log.setLevel(1);
        log.setMsg_logging(pjsuaConstants.PJ_FALSE);

        //// Media configuration.
        pjsua_media_config md = new pjsua_media_config();
        pjsua.media_config_default(md);
        // 16 kHz mono audio in 20 ms frames, which gives 16000 × 0.020 = 320 samples per frame.
        md.setClock_rate(16000);
        md.setChannel_count(1);
        // Closes the sound device after one second without use.
        md.setSnd_auto_close_time(1);
        md.setAudio_frame_ptime(20);
        md.setHas_ioqueue(0);
        md.setQuality(4);
        md.setNo_vad(1); // Disable voice activity detection.

        // Echo cancellation tail length from settings.
        long echoTail = SettingsPreferences.getEchoTail(context);

        if (DalApplication.DEBUG) Log.d(TAG, "Setting echo cancellation tail in pjsua_media_config to "
                + echoTail);

        md.setEc_tail_len(echoTail);

        // Echo cancellation options from settings.
        long echoOptions =  SettingsPreferences.getEchoOptions(context);

        if (DalApplication.DEBUG) Log.d(TAG,
                "Setting echo cancellation options in pjsua_media_config to "
                        + echoOptions);

        md.setEc_options(echoOptions);

        // Custom configuration
        csipsimple_config cspcfg = new csipsimple_config();
        pjsua.csipsimple_config_default(cspcfg);

        // Use compact SIP headers to save bandwidth
        cspcfg.setUse_compact_form_headers(1);

        // Load the Opus codec from its shared library.
        dynamic_factory[] codecDynamicFactories = cspcfg.getExtra_aud_codecs();
        // Only the first slot of the extra codec factory array is filled, and a count of 1 tells
        // init to load just that entry.
        codecDynamicFactories[0].setShared_lib_path(pjsua.pj_str_copy("libpj_opus_codec.so"));
        codecDynamicFactories[0].setInit_factory_name(pjsua.pj_str_copy("pjmedia_codec_opus_init"));
        cspcfg.setExtra_aud_codecs_cnt(1);

        // Initialize.
        status = pjsua.csipsimple_init(cfg, log, md, cspcfg, null);
        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failed to init pjsua: " + pjsua.get_error_message(status).getPtr());
            // Each failure after pjsua.create() destroys the library again. The next retry in
            // sipInitialize() then starts from a fresh create().
            pjsua.csipsimple_destroy(0);
            return false;
        }

        //// Add UDP transport if necessary.
        if(transport.equals(Transport.UDP)) {
			// Exactly one transport is created, chosen by the transport field. The returned
			// transport id is not used afterwards.
			pjsua_transport_config transportConfig = new pjsua_transport_config();
			pjsua.transport_config_default(transportConfig);
            int[] transport_id = new int[1];
			status = pjsua.transport_create(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig,
					transport_id);
			if (status != pjsuaConstants.PJ_SUCCESS) {
				Log.e(TAG, "Failed to create UDP transport: " + pjsua.get_error_message(status).getPtr());
                pjsua.csipsimple_destroy(0);
				return false;
			}
		}
		//// Add TCP transport.
		else if (transport.equals(Transport.TCP)) {
            pjsua_transport_config transportConfig = new pjsua_transport_config();
            pjsua.transport_config_default(transportConfig);
            int[] transport_id = new int[1];
            status = pjsua.transport_create(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig,
                    transport_id);
            if (status != pjsuaConstants.PJ_SUCCESS) {
                Log.e(TAG, "Failed to create TCP transport: " + pjsua.get_error_message(status).getPtr());
                pjsua.csipsimple_destroy(0);
                return false;
            }
        }

        // Start pjsua.
        status = pjsua.start();
        // A failure here also destroys the library, so sipInitialize's next attempt starts again
        // from create().
        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failed to start pjsua: " + pjsua.get_error_message(status).getPtr());
            pjsua.csipsimple_destroy(0);
            return false;
        }

        return true;
    }

    /*
     * Retries initializePjsua() every 5 seconds until it succeeds or a
     * SHUTDOWN action is queued. Successful completion of this function is a
     * prerequisite for registering a user or placing a call.
     */
    private void sipInitialize() {
        // If initialization already succeeded, the loop body never runs and no state is sent, so a
        // repeated INITIALIZE does nothing. On success, P2P codec priorities are applied at once.
        int attemptNumber = 1;
        while (!initialized) {
            setState(State.INITIALIZING);

            if (DalApplication.DEBUG) Log.d(TAG,
                    "sipInitialize(): sipInitAttempt() attempt: "
                            + attemptNumber++);

            final boolean status = initializePjsua();
            if (status) {
                // Initialization succeeded. Set the flag and break.
                initialized = true;
                setState(State.INIT_COMPLETE);
                setCodecPriorities(CallType.P2P);
                break;
            }

            setState(State.INITIALIZATION_ERROR);

            /*
             * Wait at least 5 seconds before trying again, but listening for a
             * SHUTDOWN action queued for run().
             */
            boolean abort = false;
            // wait() needs the monitor and releases it while waiting, so queue methods can add
            // actions meanwhile. Their notifyAll ends the wait early, and the head of the queue is
            // checked again.
            synchronized (this) {
                long remain = 5000;
                while (remain > 0) {
                    // Only the head of the queue is checked. queueShutdown clears the queue before
                    // adding SHUTDOWN, so a pending shutdown is always at the head.
                    final Action action = actionQueue.peek();
                    if (DalApplication.DEBUG) Log.d(TAG,
                            "sipInitialize(): mActionQueue.peek(): " + action);
                    if (action != null && action.equals(Action.SHUTDOWN)) {
                        // The SHUTDOWN action is left in the queue. After sipInitialize returns,
                        // run() polls it next and calls destroyPjsua.
                        abort = true;
                        break;
                    }

                    final long now = System.currentTimeMillis();
                    try {
                        if (DalApplication.DEBUG) Log.d(TAG,
                                "sipInitialize(): calling wait(" + remain + ')');
                        wait(remain);
                    } catch (InterruptedException logAndIgnore) {
                    }
                    // Subtracting the time actually waited keeps the total near 5000 ms across
                    // early wake-ups. If a non-SHUTDOWN action wakes the wait after 1200 ms,
                    // remain becomes 3800 and the wait resumes.
                    final long elapsed = System.currentTimeMillis() - now;
                    remain -= elapsed;
                    if (DalApplication.DEBUG) Log.d(TAG, "sipInitialize(): actual wait: " + elapsed);
                }
            }

            if (abort)
				return;
        }
    }

    /**
     * Resets audio to the earpiece at the current call volume and unmuted, then dials callee at
     * domain. The outcome arrives later through on_call_state. With callee 1234, domain D, TCP and
     * an EA token T, the URI is sip:1234@D;transport=tcp?X-Dal-EA=T.
     */
    private void makeCall(String callee) {
        // Setup sound devices for call prior to making call
        audioRouter.setSpeakerphoneOn(false); // Default to earpiece
        audioRouter.setHeadsetConnected(false);
        rxLevel = audioRouter.getCallVolume();
        txLevel = CallDeviceManager.getVolumeScale();
        micMuted = false;

        StringBuilder postfix = new StringBuilder();

        // The first header parameter starts the query with "?" and any later one is joined with
        // "&", so the URI holds at most one "?".
        if (authToken != null && authToken.length() != 0) {
            postfix.append("?");
            postfix.append("X-Dal-Apc-Auth=");
            postfix.append(authToken);
        }

        if (eaToken != null && eaToken.length() != 0) {
            if (postfix.length() == 0) {
                postfix.append("?");
            } else {
                postfix.append("&");
            }
            postfix.append("X-Dal-EA=");
            postfix.append(eaToken);
        }
		
        StringBuilder uri = new StringBuilder();
		uri.append("sip:");
		uri.append(callee);
		uri.append("@");
		uri.append(this.domain);
		if (transport.equals(Transport.TCP)) {
            uri.append(";transport=tcp");
        }
        uri.append(postfix);
        String uriString = uri.toString();

        pj_str_t calleeUri = pjsua.pj_str_copy(uriString);

        // pjsua_call_setting structure initialisation
        pjsua_call_setting call_setting = new pjsua_call_setting();
        // One audio stream and no video.
        call_setting.setAud_cnt(1);
        call_setting.setVid_cnt(0);

        byte[] b = new byte[1];
        pj_str_t pjDest = calleeUri;
        int[] callID = new int[1];

        // Uses the account added by registerAccount. On success pjsua writes the new call's id
        // into callID[0].
        int status = pjsua.call_make_call(activeAccountId /* account ID */, pjDest, call_setting, b /* userData */,
				null /* msgData */, callID);
        if (status == pjsuaConstants.PJ_SUCCESS) {
            activeCallId = callID[0];
        } else {
            // Only the State changes. callState stays as it was, because no call was created.
            setState(State.CALL_ERROR);
            Log.e(TAG,
                    "Failure calling pjsua.call_make_call: "
                            + pjsua.get_error_message(status).getPtr());
        }
    }

    /**
     * Adds the account with pjsua and returns false only if acc_add fails. The registration result
     * comes later through on_reg_state. run() ignores the return value.
     */
    private boolean registerAccount() {
        setState(State.REGISTERING);

        pjsua_acc_config acfg = new pjsua_acc_config();
        pjsua.acc_config_default(acfg);

        final int pjTrue = pjsuaConstants.PJ_TRUE;
        acfg.setAllow_contact_rewrite(pjTrue);

        // We need a handle for pjsua.acc_* functions calls.
        int[] acc_id = new int[1];

        // The account's SIP identity is sip:userName@domain. For user 1234 and domain D the id is
        // sip:1234@D.
        acfg.setReg_timeout(0);
		acfg.setId(pjsua.pj_str_copy("sip:" + userName + "@" + domain));

		String postfix = "";
		// The EA token, when present, is added to the registrar URI as a header parameter. With
		// TCP and token T the registrar URI is sip:D;transport=tcp?X-Dal-EA=T.
		if (eaToken != null && eaToken.length() != 0) {
			postfix = "?X-Dal-EA=" + eaToken;
		}
		StringBuilder reg_uri = new StringBuilder();
        reg_uri.append("sip:");
        reg_uri.append(this.domain);
        if (transport.equals(Transport.TCP)) {
            reg_uri.append(";transport=tcp");
        }
        reg_uri.append(postfix);
		acfg.setReg_uri(pjsua.pj_str_copy(reg_uri.toString()));

        {
            // Set if STUN resolve for SIP server address is enabled
            boolean stunSIPEnabled = SettingsPreferences.isSipStunEnabled(context);
            // STUN is turned off only when the preference is off. Otherwise the value from
            // acc_config_default is kept.
            if(!stunSIPEnabled) { if(DalApplication.DEBUG) Log.d(TAG, "STUN for SIP address is disabled");
                final pjsua_stun_use sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DISABLED;
                acfg.setSip_stun_use(sipStunUse);
            }
        }
        {
            // Set if STUN resolve for Media server address is enabled
            boolean stunMediaEnabled = SettingsPreferences.isMediaStunEnabled(context);
            if(!stunMediaEnabled) { if(DalApplication.DEBUG) Log.d(TAG, "STUN for Media is disabled");
                final pjsua_stun_use useStun = pjsua_stun_use.PJSUA_STUN_USE_DISABLED;
                acfg.setMedia_stun_use(useStun);
            }
        }
		
		// Single plain-password digest credential for this account.
        acfg.setCred_count(1);
        // With a credential count of 1, only this first entry is used. The realm is set to the SIP
        // domain.
        final pjsip_cred_info cred_info = acfg.getCred_info();
        cred_info.setUsername(pjsua.pj_str_copy(this.userName));
        cred_info.setRealm(pjsua.pj_str_copy(this.domain));
        cred_info.setScheme(pjsua.pj_str_copy("Digest"));
		cred_info.setData_type(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.ordinal());
		cred_info.setData(pjsua.pj_str_copy(this.password));

        // Adds the account as pjsua's default account, and pjsua writes its id into acc_id[0].
        int status = pjsua.acc_add(acfg /* acfg */, pjsuaConstants.PJ_TRUE /* is_default */, acc_id /* acc_id */);
        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua_acc_add: " + pjsua.get_error_message(status).getPtr());
            setState(State.UA_ACCOUNT_ERROR);
            return false;
        }

        // A later REGISTER adds another account and replaces this id. deleteAccounts removes all
        // of them at once.
        activeAccountId = acc_id[0];
        return true;
    }

    private void sendDtmf() {
        // Sends the digits stored by queueDtmf on the active call. Failures are only logged.
        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " Sending DTMF: " + this.dtmfDigits);
        pj_str_t pjDigits = pjsua.pj_str_copy(dtmfDigits);
        int status = pjsua.call_dial_dtmf(activeCallId, pjDigits);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua.call_dial_dtmf: " + pjsua.get_error_message(status).getPtr());
        }
    }

    /**
     * Reapplies echo cancellation at run time from the current settings, using the same two values
     * initializePjsua reads.
     */
    private void setEchoCancellation() {
        // Echo cancellation tail length from settings.
        long echoTail = SettingsPreferences.getEchoTail(context);

        // Echo cancellation options from settings.
        long options = SettingsPreferences.getEchoOptions(context);

        if(DalApplication.DEBUG) Log.d(TAG, "Calling pjsua_set_ec() with echoTail " + echoTail +
                " and options " + options);

        int status = pjsua.set_ec(echoTail, options);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua_set_ec: " + pjsua.get_error_message(status).getPtr());
        }
    }

    /**
     * Mutes by setting the microphone level to 0 rather than disconnecting the port, and unmutes
     * by restoring txLevel. The flag is stored first so that on_call_media_state applies the same
     * choice when media becomes active again.
     */
    private void setMicMuted(boolean mute) {
        micMuted = mute;
        int confPort = pjsua.call_get_conf_port(activeCallId);

        if (confPort != -1) {
        	if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread()
                    + " calling pjsua.conf_adjust_tx_level for port " + confPort);

            final int status;
            if (mute) status = pjsua.conf_adjust_tx_level(confPort, 0);
            else status = pjsua.conf_adjust_tx_level(confPort, txLevel);

            if (status != pjsuaConstants.PJ_SUCCESS) {
                Log.e(TAG, "Failure calling conf_adjust_tx_level: "
                                + pjsua.get_error_message(status).getPtr());
            }
        }
    }

    /**
     * Takes the active call off hold with a re-INVITE. Only on success is the headset flag set
     * back to false, the opposite of what setOnHold sets.
     */
    private void setOffHold() {
        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " sipSetOffHold() start");

        int status = pjsua.call_reinvite(activeCallId, pjsuaConstants.PJ_TRUE, null);

        if (status == pjsuaConstants.PJ_SUCCESS) {
            audioRouter.setHeadsetConnected(false);
        } else {
            Log.e(TAG,
                    "Failure calling pjsua.call_reinvite: " + pjsua.get_error_message(status).getPtr());
        }

        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " sipSetOffHold() end");
    }

    /**
     * Puts the active call on hold and, only on success, sets the audio router's headset flag to
     * true. Failures are only logged.
     */
    private void setOnHold() {
        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " sipSetOnHold() start");

        int status = pjsua.call_set_hold(activeCallId, null);

        if (status == pjsuaConstants.PJ_SUCCESS) {
            audioRouter.setHeadsetConnected(true);
        } else {
            Log.e(TAG,
                    "Failure calling pjsua.call_set_hold: " + pjsua.get_error_message(status).getPtr());
        }

        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " sipSetOnHold() end");
    }

    /**
     * Does nothing when the route already matches. Otherwise pjsua's sound device is released, the
     * route is switched, and device 0 is reopened, so the change happens while no sound device is
     * open.
     */
    private void setSpeakerphone(boolean speakerPhoneOn) {
        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " sipSetSpeakerphone() start");

        if (audioRouter.isSpeakerphoneOn() != speakerPhoneOn) {
            audioRouter.beginSpeakerToggle();
            pjsua.set_no_snd_dev();
            audioRouter.setSpeakerphoneOn(speakerPhoneOn);
            pjsua.set_snd_dev(0,0);
        }

        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " sipSetSpeakerphone() end");
    }

    /**
     * A failed destroy is only logged, and the flag is cleared either way. Call and registration
     * state are left as they are.
     */
    private void destroyPjsua() {
        int status = pjsua.csipsimple_destroy(0);
        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failed to destroy pjsua: " + pjsua.get_error_message(status).getPtr());
        }

        // Clearing the flag makes a later INITIALIZE run the full initialization again, and makes
        // setCodecPriorities() refuse to run until then.
        initialized = false;
        audioRouter.releaseProximityWakeLock();
    }

    /**
     * Removes every account pjsua reports and then sends UNREGISTERED, even when enumeration
     * failed.
     */
    private void deleteAccounts() {
        setState(State.UNREGISTERING);
        // Remove all accounts
        long[] count = new long[1];
        // count[0] is an in/out value: on input it is the array capacity of 16, and enum_accs
        // replaces it with the number of accounts found. With two accounts it becomes 2, and the
        // loop deletes both.
        count[0] = 16; // maximum number of accounts
        int[] acc_ids = new int[(int) count[0]];

        int status = pjsua.enum_accs(acc_ids, count);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua_enum_accs: "
                    + pjsua.get_error_message(status).getPtr());
        } else {
            for (int i = 0; i < count[0]; i++) {
                int status2 = pjsua.acc_del(acc_ids[i]);

                if (status2 != pjsuaConstants.PJ_SUCCESS) {
                    Log.e(TAG, "Failure calling pjsua_acc_del: "
                            + pjsua.get_error_message(status2).getPtr());
                }
            }
        }
        setState(State.UNREGISTERED);
    }

    /**
     * Asks pjsua to renew every account's registration, using the same 16-entry enumeration as
     * deleteAccounts. Each result arrives through on_reg_state.
     */
    private void refreshRegistrations() {
        long[] count = new long[1];
        count[0] = 16; // maximum number of accounts
        int[] acc_ids = new int[(int) count[0]];

        int status = pjsua.enum_accs(acc_ids, count);

        if (status != pjsuaConstants.PJ_SUCCESS) {
            Log.e(TAG, "Failure calling pjsua_enum_accs: "
                    + pjsua.get_error_message(status).getPtr());
        } else {
            for (int i = 0; i < count[0]; i++) {
                int status2 = pjsua.acc_set_registration(acc_ids[i], 1);
                if (status2 != pjsuaConstants.PJ_SUCCESS) {
                    Log.e(TAG, "Failure calling pjsua_acc_set_registration: "
                            + pjsua.get_error_message(status2).getPtr());
                }
            }
        }
    }

    /*
    Receives pjsua callbacks and updates the call and registration state.
    */
    private class PjsipCallback extends Callback {
        /**
         * pjsua calls these methods on its own threads, not on the control thread. They read and
         * write activeCallId, ignoredCallId, rxLevel, txLevel and remoteInfo directly.
         */
        PjsipCallback() {
            super();
        }

        /**
         * Maps pjsua invite states onto CallState and State, after first passing the event to the
         * library's own handler. States not mapped below change nothing except the active call id.
         */
        @Override
        public void on_call_state(int callID, pjsip_event pjsipEvent) {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: New call state for callID: " + callID);
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: mActiveCallID: " + activeCallId);
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: mActiveAccountID: " + activeAccountId);

            pjsua.css_on_call_state(callID, pjsipEvent);

            pjsua_call_info pci = new pjsua_call_info();
			// When call info cannot be read, the method returns before any state change, and
			// activeCallId keeps its old value.
			int status = pjsua.call_get_info(callID, pci);
			if (status != pjsuaConstants.PJ_SUCCESS) {
				Log.e("SipCallback", "Error while getting call info from call ID.");
				return;
			}

            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: New call invite session state: " + pci.getState()); // enum pjsip_inv_state
			if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: New call invite session state text: " + pci.getState_text().getPtr()); // disconnected, calling, confirmed etc.

			// Check the StatusText - something holds a non-null StatusText
			// describing why the call was disconnected.
			final String statusText = pci.getLast_status_text().getPtr();
			// A non-empty status text marks a response with a reason. For a disconnect, it decides
			// whether observers also get the status code.
			if (statusText != null && statusText.length() > 0) {
				if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: Last status code: " + pci.getLast_status());
				if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: Last status text: " + statusText);
			}

            // CALLING, EARLY and CONNECTING all mean CALL_CONNECTING, which allows speakerphone
            // and level changes. Only CONFIRMED means CALL_CONNECTED, which also allows mute, hold
            // and DTMF.
            if (pci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                setCallState(CallState.CALL_CONNECTING);
                setState(State.INV_CALLING);
            } else if (pci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                setCallState(CallState.CALL_CONNECTING);
                setState(State.INV_EARLY);
            } else if (pci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                setCallState(CallState.CALL_CONNECTING);
                setState(State.INV_CONNECTING);
            } else if (pci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                setCallState(CallState.CALL_CONNECTED);
                setState(State.INV_CONFIRMED);
            } else if (pci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				// The call rejected with BUSY in on_incoming_call still ends with a disconnect
				// event. Matching that id once and resetting it to -1 keeps this event from
				// disconnecting the active call. Returning here also keeps activeCallId unchanged.
				if (ignoredCallId != -1 && callID == ignoredCallId) {
					ignoredCallId = -1;
					if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_state: ignoring non-active call");
					return;
				}
				// After the disconnect is reported, queueCodecPriorities restores P2P priorities
				// on the control thread, where run() waits 2000 ms before applying them.
				setCallState(CallState.CALL_DISCONNECTED);

				// Check the StatusText - something holds a non-null StatusText
				// describing why the call was disconnected.
				if (statusText != null && statusText.length() > 0) {
					setStateWithStatus(State.INV_DISCONNECTED, pci.getLast_status());
				} else {
					setState(State.INV_DISCONNECTED);
				}

                // No call so revert to P2P codec priorities.
                queueCodecPriorities();
            }

            // Every handled event, including a disconnect, makes this call the active call.
            activeCallId = callID;
        }

        /**
         * Tells pjsua which audio source to use, taken from CallDeviceManager's call audio mode.
         */
        @Override
        public int on_set_micro_source() {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_set_micro_source: Setting source to: " + AudioTuning.getAudioSourceName());
            return CallDeviceManager.getCallAudioMode();
        }

        /**
         * When beforeInit is PJ_TRUE, the call audio state is applied only if call audio is
         * already enabled. Otherwise it is applied only if call audio is not yet enabled.
         */
        @Override
        public void on_setup_audio(int beforeInit) {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_setup_audio: beforeInit: " + beforeInit);

            boolean inCall = CallDeviceManager.isCallAudioEnabled();

            if (beforeInit == pjsuaConstants.PJ_TRUE) {
                if (inCall) {
                    audioRouter.applyCallAudioState();
                }
            } else {
                if (!inCall) {
                    audioRouter.applyCallAudioState();
                }
            }
        }

        /**
         * Puts the audio device settings back when pjsua stops using the sound device.
         */
        @Override
        public void on_teardown_audio() {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_teardown_audio: ");
            audioRouter.restoreDeviceState();
        }

        /**
         * Returns 0 for every clock rate, so no rate is handled differently.
         */
        @Override
        public int on_validate_audio_clock_rate(int clockRate){
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_validate_audio_clock_rate: clockRate: " + clockRate);
            return 0;
        }

        /**
         * Each time a call's media becomes active, including after a hold ends, it connects the
         * call to conference slot 0 and reapplies the stored levels. Local and remote hold states
         * do nothing here.
         */
        @Override
        public void on_call_media_state(int callID) {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_media_state: New media state for callID: " + callID);

            pjsua.css_on_call_media_state(callID);

            // Get current call info
            pjsua_call_info pci = new pjsua_call_info();
            final int status = pjsua.call_get_info(callID, pci);
            if (status != pjsuaConstants.PJ_SUCCESS) {
                Log.e("SipCallback", "Error while getting call info from call ID.");
                return;
            }

            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_call_media_state: New media state: " + pci.getMedia_status());

            if (pci.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                // Connect the call's conference slot to the sound device both ways.
                pjsua.conf_connect(pci.getConf_slot(), 0);
                // Connecting in both directions is needed: one direction carries playback and the
                // other carries the microphone.
                pjsua.conf_connect(0, pci.getConf_slot());

                // Apply the current RX and TX levels to the call's conference port.
                int confPort = pjsua.call_get_conf_port(callID);

                // Levels are applied only when the call has a conference port. The status of each
                // call is not checked.
                if (confPort != -1) {
                	if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread()
                            + " on_call_media_state: Setting initial RX level to: " + rxLevel);
                    pjsua.conf_adjust_rx_level(confPort, rxLevel);

                    if (DalApplication.DEBUG) Log.d(TAG, Thread.currentThread()
                            + " on_call_media_state: Setting initial TX level to: " + txLevel);
                    // Respects a mute set before media became active by using level 0 instead of
                    // txLevel.
                    pjsua.conf_adjust_tx_level(confPort, micMuted ? 0 : txLevel);
                }
            }
            else if (pci.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
                // Nothing to do for a locally held call.
            }
            else if (pci.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD){
                // Nothing to do for a remotely held call.
            }
        }

        /**
         * Rejects a new call with 486 Busy when this class or the audio router is already in a
         * call. Otherwise it sends 180 Ringing and waits for queueAnswer to send 200 OK through
         * the control thread.
         */
        @Override
        public void on_incoming_call(int acc_id, int call_id,
                                     SWIGTYPE_p_pjsip_rx_data rdata) {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_incoming_call: acc_id: " + acc_id + " call_id: " + call_id);

            // Get current info
            pjsua_call_info call_info = new pjsua_call_info();
            int status = pjsua.call_get_info(call_id, call_info);
            // remoteInfo is updated only when call info can be read. Otherwise it keeps the
            // previous caller's value.
            if (status == pjsuaConstants.PJ_SUCCESS) {
                if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_incoming_call: Remote contact: " + call_info.getRemote_contact().getPtr() + " Remote Info: " + call_info.getRemote_info().getPtr());

                // Cache the remote info of the caller so activities can access it.
                remoteInfo = call_info.getRemote_info().getPtr();

                if(DalApplication.DEBUG) Log
                        .d(TAG,
                                Thread.currentThread()
                                        + " on_incoming_call: New call invite session state: "
                                        + call_info.getState()); // enum pjsip_inv_state
                if(DalApplication.DEBUG) Log
                        .d(TAG,
                                Thread.currentThread()
                                        + " on_incoming_call: New call invite session state text: "
                                        + call_info.getState_text().getPtr()); // connected, calling, confirmed etc.
            }

            // ignoredCallId is set before the hangup so that the disconnect callback for this call
            // is recognized and skipped.
            if (callState != CallState.CALL_DISCONNECTED || audioRouter.getCallState() != CallState.CALL_DISCONNECTED) {
                // We don't want this call, send SIP BUSY.
				ignoredCallId = call_id;
				pjsua.call_hangup(call_id, SipCode.BUSY.value, null, null);
                return;
            }

            // The new call becomes active before answerCall, because answerCall always answers
            // activeCallId.
            activeCallId = call_id;

            // Send SIP RINGING.
            answerCall(SipCode.RINGING.value);
            setCallState(CallState.CALL_INCOMING);
            setState(State.INCOMING_CALL);

            // Incoming calls start as P2P calls on the earpiece.
            audioRouter.setCallType(CallType.P2P);
            // Resets routing and levels the same way makeCall does for outgoing calls, so the
            // answered call starts on the earpiece, unmuted, at the current call volume.
            audioRouter.setSpeakerphoneOn(false); // Default to earpiece
            audioRouter.setHeadsetConnected(false);
            rxLevel = audioRouter.getCallVolume();
            txLevel = CallDeviceManager.getVolumeScale();
            micMuted = false;
        }

        /**
         * Maps the account's last registration status to a State. 200 gives REGISTRATION_COMPLETE,
         * 403 gives REGISTRATION_CREDENTIALS_ERROR, and any other code, for example 408, gives
         * REGISTRATION_ERROR.
         */
        @Override
        public void on_reg_state(int accountID) {
            if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " on_reg_state: New registration state for accountID: " + accountID);

            // Get current account info
            pjsua_acc_info pai = new pjsua_acc_info();
            // If account info cannot be read, observers receive UA_ACCOUNT_ERROR instead of a
            // registration result.
            final int status = pjsua.acc_get_info(accountID, pai);
            if (status != pjsuaConstants.PJ_SUCCESS) {
                Log.e("SipCallback", "Error while getting account info from account ID.");
                setState(State.UA_ACCOUNT_ERROR);
                return;
            }

            if(DalApplication.DEBUG) Log.d(TAG,
                    Thread.currentThread() + " on_reg_state: Last registration status code: "
							+ pai.getStatus());
            if(DalApplication.DEBUG) Log.d(TAG,
                    Thread.currentThread() + " on_reg_state: Last registration status text: "
							+ pai.getStatus_text().getPtr());

            if (pai.getStatus() == pjsip_status_code.PJSIP_SC_OK) {
                setState(State.REGISTRATION_COMPLETE);
            } else if (pai.getStatus() == pjsip_status_code.PJSIP_SC_FORBIDDEN) {
                setState(State.REGISTRATION_CREDENTIALS_ERROR);
            } else {
                setState(State.REGISTRATION_ERROR);
            }
        }
    };

    // Control thread loop: processes queued actions in order.
    @Override
    public void run() {
        // Sends an initial CALL_DISCONNECTED. If the native library did not load, it reports the
        // error, clears the singleton and lets the thread end without processing any action.
        setCallState(CallState.CALL_DISCONNECTED);

        // PJSUA library was not loaded; return control to caller.
        if (libraryLoaded != true) {
            setState(State.LIBRARY_LOAD_ERROR);
            instance = null;
            return;
        }

        // Set here, before any action runs, so that on_call_state never matches a real call id
        // before a call has been rejected.
        ignoredCallId = -1;

        // Loop and process any actions on the queue.
        while(true) {
            // Actions run one at a time in queue order. A long action, such as sipInitialize's
            // retries or the 2000 ms codec delay, holds back every action behind it.
            Action nextAction;

            // Get next SIP action from queue
            synchronized(this) {
                // Waiting in a loop handles spurious and interrupted wake-ups. The poll happens
                // under the monitor, but the action runs after the lock is released, so queue
                // methods never block on pjsua calls.
                while(actionQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        // Ignore and let the loop check the queue again.
                    }
                }

                if(DalApplication.DEBUG) Log.d(TAG, "CallControl actionQueue: " + actionQueue);
                nextAction = actionQueue.poll();
            }

            // Process action.
            if(DalApplication.DEBUG) Log.d(TAG, "CallControl processing action: " + nextAction);
            switch(nextAction) {
                case INITIALIZE:
                    sipInitialize();
                    break;
                case REGISTER:
                    registerAccount();
                    break;
                case UNREGISTER:
                    deleteAccounts();
                    break;
                case UPDATE_REGISTRATION:
                    refreshRegistrations();
                    break;
                case SET_P2P_CODEC_PRIORITIES:
                    // Sleeps on the control thread before restoring P2P priorities, so actions
                    // queued behind it start at least 2000 ms later.
                    SystemClock.sleep(2000);
                    setCodecPriorities(CallType.P2P);
                    break;
                case CALL_PSTN:
                    // PSTN calls switch codec priorities before dialing. P2P calls rely on the P2P
                    // priorities set after initialization and restored after each disconnect.
                    setCodecPriorities(CallType.PSTN);
                    audioRouter.setCallType(CallType.PSTN);
                    makeCall(pstnNumber);
                    break;
                case CALL_P2P:
                    audioRouter.setCallType(CallType.P2P);
                    makeCall(p2pAddress);
                    break;
                case CALL_UPDATE:
                    updateCall();
                    break;
                case CALL_REQUEST_OPTIONS:
                    sendRequestOptions();
                    break;
                case HANGUP:
                    hangupCall();
                    break;
                case SEND_DTMF_TONE:
                    sendDtmf();
                    break;
                case HOLD_ON:
                    setOnHold();
                    break;
                case HOLD_OFF:
                    setOffHold();
                    break;
                case SPEAKER_PHONE_ON:
                    setSpeakerphone(true);
                    break;
                case SPEAKER_PHONE_OFF:
                    setSpeakerphone(false);
                    break;
                case MUTE:
                    setMicMuted(true);
                    break;
                case UNMUTE:
                    setMicMuted(false);
                    break;
                case ADJUST_CALL_RX_LEVEL:
                    adjustRxLevel();
                    break;
                case ADJUST_CALL_TX_LEVEL:
                    adjustTxLevel();
                    break;
                case ANSWER_INCOMING_CALL:
                    answerCall(SipCode.OK.value);
                    break;
                case SET_EC:
                    setEchoCancellation();
                    break;
                // The loop keeps running after SHUTDOWN, so a later INITIALIZE can build the stack
                // again on the same thread.
                case SHUTDOWN:
                    destroyPjsua();
                    break;
                default:
                    break;
            }
            if(DalApplication.DEBUG) Log.d(TAG, "CallControl finished processing action: " + nextAction);
        }
    }

    /**
     * Answers activeCallId with the given SIP code and returns pjsua's status. It is called with
     * 180 from the incoming call callback and with 200 from the control thread.
     */
    protected int answerCall(int answerCode) {
        if(DalApplication.DEBUG) Log.d(TAG, Thread.currentThread() + " answer call with code: " + answerCode);
        return pjsua.call_answer(activeCallId, answerCode, null, null);
    }

    /*
	**********************************************************************
	Interface for getting info and queueing requests. Callbacks are
	handled by the private PjsipCallback class.
	**********************************************************************
	 */

    synchronized void queueAnswer() {
        // Queued without checking the call state. answerCall sends 200 to whatever activeCallId
        // holds when the action runs.
        actionQueue.add(Action.ANSWER_INCOMING_CALL);
        notifyAll();
    }

    synchronized void queueHangup() {
        // Queued in any call state and acts on activeCallId when it runs.
        actionQueue.add(Action.HANGUP);
        notifyAll();
    }

    /**
     * Accepted only while a call is connected. Otherwise it returns false and queues nothing.
     */
    synchronized boolean queueMute(boolean isMuted) {
        if(callState == CallState.CALL_CONNECTED) {
            if(isMuted) {
                actionQueue.add(Action.MUTE);
            }
            else {
                actionQueue.add(Action.UNMUTE);
            }
            notifyAll();
            return true;
        }
        return false;
    }

    /**
     * Accepted only while a call is connected, like the other in-call requests.
     */
    synchronized boolean queueOffHold() {
        if(callState == CallState.CALL_CONNECTED) {
            actionQueue.add(Action.HOLD_OFF);
            notifyAll();
            return true;
        }
        return false;
    }

    synchronized boolean queueOnHold() {
        if(callState == CallState.CALL_CONNECTED) {
            actionQueue.add(Action.HOLD_ON);
            notifyAll();
            return true;
        }
        return false;
    }

    /**
     * Also accepted while a call is still connecting, so the route can change before the call is
     * answered.
     */
    synchronized boolean queueSpeakerphone(boolean isEnabled) {
        if(callState == CallState.CALL_CONNECTING || callState == CallState.CALL_CONNECTED) {
            if (isEnabled) {
                actionQueue.add(Action.SPEAKER_PHONE_ON);
            } else {
                actionQueue.add(Action.SPEAKER_PHONE_OFF);
            }
            notifyAll();
            return true;
        }
        return false;
    }

    synchronized void queueShutdown() {
        // Clear the queue.
        if(DalApplication.DEBUG) Log.d(TAG, "asyncSipShutdown(): clearing mActionQueue: " + actionQueue);
        // Clearing drops every pending action, so SHUTDOWN is the next action run() takes. It also
        // becomes the head of the queue that sipInitialize checks during its retry wait.
        actionQueue.clear();

        // Enqueue a shutdown.
        actionQueue.add(Action.SHUTDOWN);
        notifyAll();
    }

    synchronized void queueReinvite() {
        // Sends an UPDATE for the active call when run() reaches it. No call state is checked.
        actionQueue.add(Action.CALL_UPDATE);
        notifyAll();
    }

    synchronized void queueRegistrationUpdate() {
        // Renews the registrations of all accounts, not only the active account.
        actionQueue.add(Action.UPDATE_REGISTRATION);
        notifyAll();
    }

    /**
     * Returns the last call state set by the control thread or by a callback.
     */
    synchronized CallState getCallState() {
        return callState;
    }

    /**
     * Holds the remote info of the most recent incoming call whose info could be read. It stays
     * null until then.
     */
    protected String getRemoteInfo() {
        return remoteInfo;
    }

    /**
     * Lets callers poll progress, for example waiting for INIT_COMPLETE after initialize().
     */
    synchronized State getState() {
        return state;
    }

    // Queues initialization of the SIP stack; getState() reports when it completes.
    synchronized void initialize(String userName, String password,
                                  String domain) {
        // Stores the credentials and the domain. initializePjsua uses the domain as the STUN
        // domain, and later registrations and call URIs use it as well. The transport is reset to
        // TCP before INITIALIZE runs.
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.transport = Transport.TCP;

        actionQueue.add(Action.INITIALIZE);
        notifyAll();
    }

    /**
     * Clearing authToken means the call URI carries at most the EA token header.
     */
    synchronized void queueCallPstn(String recipientUri) {
        this.pstnNumber = recipientUri;
        this.authToken = null;

        actionQueue.add(Action.CALL_PSTN);
        notifyAll();
    }

    /**
     * Clears authToken in the same way as queueCallPstn before queueing the P2P call.
     */
    synchronized void queueCallP2p(String endpoint) {
        this.p2pAddress = endpoint;
        this.authToken = null;

        actionQueue.add(Action.CALL_P2P);
        notifyAll();
    }

    /**
     * Stores new credentials and the EA token, but the domain still comes from the last
     * initialize() call. The account is added only when the REGISTER action runs.
     */
    synchronized void queueRegister(String userName, String password, String eaToken) {
        if (DalApplication.DEBUG) Log.d(TAG, "Control thread's current state is: "
                + controlThread.getState() + " | Is alive: " + controlThread.isAlive());

        this.userName = userName;
        this.password = password;
        this.eaToken = eaToken;

        actionQueue.add(Action.REGISTER);
        notifyAll();
    }

    /**
     * The digits are stored in a single field, so the SEND_DTMF_TONE action sends whatever value
     * the field holds when it runs.
     */
    synchronized boolean queueDtmf(String dtmfToneSeq) {
        if(callState == CallState.CALL_CONNECTED) {
            actionQueue.add(Action.SEND_DTMF_TONE);
            this.dtmfDigits = dtmfToneSeq;
            notifyAll();
            return true;
        }
        return false;
    }

    synchronized void queueEchoCancellation() {
        // Reapply echo cancellation from the current settings.
        actionQueue.add(Action.SET_EC);
        // Queued in any state. A set_ec failure is only logged on the control thread.
        notifyAll();
    }

    /**
     * The new level is stored at once, so if the call has no conference port yet,
     * on_call_media_state still applies it later. It returns false, and stores nothing, unless a
     * call is connecting or connected.
     */
    synchronized boolean queueRxLevel(float micLevel) {
        if(callState == CallState.CALL_CONNECTING || callState == CallState.CALL_CONNECTED) {
            rxLevel = micLevel;
            actionQueue.add(Action.ADJUST_CALL_RX_LEVEL);
            notifyAll();
            return true;
        }
        return false;
    }

    /**
     * on_call_state queues this after each disconnect, which brings the next call back to P2P
     * codec priorities.
     */
    synchronized void queueCodecPriorities() {
        actionQueue.add(Action.SET_P2P_CODEC_PRIORITIES);
        notifyAll();
    }

}
