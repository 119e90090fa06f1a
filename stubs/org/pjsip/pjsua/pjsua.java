// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * pjsua's functions. The stand-in keeps accounts and calls in memory and plays the far side itself:
 * nothing goes on the network (the name servers of pjsua_config are only stored, no DNS lookup is
 * made) and no audio device is opened. As with pjsua, a state change caused by the app's own call
 * (make call, answer, hang up) is reported to the Callback from inside that call, and what the far
 * side does (registrar answer, ringing, answer, hold acknowledgement, an incoming call) arrives
 * later on pjsua's single worker thread.
 *
 * The far side: the registrar answers 200 to an account with a user name and password (403 when
 * either is empty, 401 without credentials); a callee rings, then answers after
 * "pjsua.stub.answer_ms" milliseconds (default 1000); a call to an empty user gets 484.
 * simulate_incoming_call / simulate_remote_hangup let a test or a run play a caller. Each call to
 * or from a user is reported to onCallEnded as it ends, as the SIP server reports the calls it
 * carried: "normal" with its length when answered, "no_answer" with 0 when not.
 *
 * The sound device opens as a call's media is connected to it (conf_connect), and again on
 * set_snd_dev during a call, between on_setup_audio(PJ_TRUE) and on_setup_audio(PJ_FALSE); it
 * closes with on_teardown_audio on set_no_snd_dev and when the last call ends.
 */
public class pjsua {
    /** Told of each call as it ends: the caller's and the callee's SIP user, its length and term class. */
    public interface CallRecorder {
        void ended(String fromUser, String toUser, long seconds, String termClass);
    }

    /** Set by the web API stand-in as it starts, which lists the calls in the call history. */
    public static volatile CallRecorder onCallEnded;

    private static final int SOUND_DEVICE_SLOT = 0;

    private static class Account {
        int id;
        String uri, regUri, username, password;
        long credCount;
        pjsip_status_code status;
        String statusText = "";
    }

    private static class Call {
        final pjsua_call_info info = new pjsua_call_info();
        boolean incoming;
        long confirmedAt;
        final StringBuilder dtmf = new StringBuilder();
    }

    private static boolean created, initialized, started;
    private static Callback callback;
    private static ScheduledExecutorService worker;
    private static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private static final Map<Integer, Call> calls = new HashMap<>();
    private static final List<String> codecs = new ArrayList<>();
    private static final Map<String, Short> codecPriorities = new HashMap<>();
    private static final Map<Integer, Float> rxLevels = new HashMap<>(), txLevels = new HashMap<>();
    private static final List<int[]> confConnections = new ArrayList<>();
    private static final List<pjsip_transport_type_e> transports = new ArrayList<>();
    private static pjsua_config config;
    private static long ecTail, ecOptions;
    private static int captureDev = -1, playbackDev = -1;
    private static boolean soundDeviceOpen;
    private static int nextAccountId, nextCallId, defaultAccountId = -1;

    public static pj_str_t pj_str_copy(String str) {
        return new pj_str_t(str);
    }

    /**
     * Only three status codes get a message in this stub and any other code gives "Unknown error"
     * with the number, whereas pjsua looks up the text of every pjlib, pjsip and operating-system
     * error code.
     */
    public static pj_str_t get_error_message(int status) {
        switch (status) {
            case pjsuaConstants.PJ_SUCCESS: return new pj_str_t("Success");
            case pjsuaConstants.PJ_EINVAL: return new pj_str_t("Invalid argument (PJ_EINVAL)");
            case pjsuaConstants.PJ_EINVALIDOP: return new pj_str_t("Invalid operation (PJ_EINVALIDOP)");
            default: return new pj_str_t("Unknown error " + status);
        }
    }

    public static void setCallbackObject(Callback cb) {
        callback = cb;
    }

    // ---- life cycle ----

    public static synchronized int create() {
        resetState();
        created = true;
        return pjsuaConstants.PJ_SUCCESS;
    }

    /**
     * Only the thread count and user agent are set in this stub, while pjsua_config_default first
     * clears the whole structure and then sets the default of each of its fields.
     */
    public static void config_default(pjsua_config cfg) {
        cfg.setThread_cnt(1);
        cfg.setUser_agent(new pj_str_t("pjsua"));
    }

    public static void logging_config_default(pjsua_logging_config log) {
        log.setLevel(5);
        log.setConsole_level(4);
    }

    public static void media_config_default(pjsua_media_config md) {
        md.setClock_rate(16000);
        md.setChannel_count(1);
        md.setEc_tail_len(200);
    }

    public static void csipsimple_config_default(csipsimple_config cfg) {
        cfg.setExtra_aud_codecs_cnt(0);
    }

    public static void transport_config_default(pjsua_transport_config cfg) {
        cfg.setPort(5060);
    }

    public static void acc_config_default(pjsua_acc_config cfg) {
        cfg.setReg_timeout(300);
    }

    public static synchronized int csipsimple_init(pjsua_config cfg, pjsua_logging_config log,
                                                   pjsua_media_config md, csipsimple_config cspcfg,
                                                   Object context) {
        if (!created || initialized) return pjsuaConstants.PJ_EINVALIDOP;
        config = cfg;
        ecTail = md.getEc_tail_len();
        ecOptions = md.getEc_options();
        codecs.clear();
        codecs.add("speex/16000/1");
        codecs.add("speex/8000/1");
        codecs.add("speex/32000/1");
        codecs.add("iLBC/8000/1");
        codecs.add("GSM/8000/1");
        codecs.add("PCMU/8000/1");
        codecs.add("PCMA/8000/1");
        codecs.add("G722/16000/1");
        // An extra codec factory "pjmedia_codec_NAME_init" adds NAME at the media clock rate.
        for (int i = 0; i < cspcfg.getExtra_aud_codecs_cnt(); i++) {
            pj_str_t factory = cspcfg.getExtra_aud_codecs()[i].getInit_factory_name();
            if (factory == null) continue;
            String name = factory.getPtr().replaceFirst("^pjmedia_codec_", "").replaceFirst("_init$", "");
            codecs.add(0, name + "/" + md.getClock_rate() + "/1");
        }
        initialized = true;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg,
                                                    int[] p_id) {
        if (!initialized) return pjsuaConstants.PJ_EINVALIDOP;
        transports.add(type);
        p_id[0] = transports.size() - 1;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int start() {
        if (!initialized || transports.isEmpty()) return pjsuaConstants.PJ_EINVALIDOP;
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pjsua worker");
            t.setDaemon(true);
            return t;
        });
        started = true;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int csipsimple_destroy(long flags) {
        if (!created) return pjsuaConstants.PJ_EINVALIDOP;
        resetState();
        return pjsuaConstants.PJ_SUCCESS;
    }

    private static void resetState() {
        if (worker != null) worker.shutdownNow();
        worker = null;
        created = initialized = started = false;
        accounts.clear();
        calls.clear();
        codecs.clear();
        codecPriorities.clear();
        rxLevels.clear();
        txLevels.clear();
        confConnections.clear();
        transports.clear();
        config = null;
        defaultAccountId = -1;
        soundDeviceOpen = false;
    }

    // ---- codecs, conference bridge, sound devices ----

    public static synchronized int codecs_get_nbr() {
        return codecs.size();
    }

    public static synchronized pj_str_t codecs_get_id(int index) {
        return new pj_str_t(index >= 0 && index < codecs.size() ? codecs.get(index) : "");
    }

    public static synchronized int codec_set_priority(pj_str_t codecId, short priority) {
        if (!codecs.contains(codecId.getPtr()) || priority < 0 || priority > 255) return pjsuaConstants.PJ_EINVAL;
        codecPriorities.put(codecId.getPtr(), priority);
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static int conf_connect(int source, int sink) {
        synchronized (pjsua.class) {
            if (!isPort(source) || !isPort(sink)) return pjsuaConstants.PJ_EINVAL;
            confConnections.add(new int[] {source, sink});
        }
        if (source == SOUND_DEVICE_SLOT || sink == SOUND_DEVICE_SLOT) openSoundDevice();
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int conf_adjust_rx_level(int slot, float level) {
        if (!isPort(slot) || level < 0) return pjsuaConstants.PJ_EINVAL;
        rxLevels.put(slot, level);
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int conf_adjust_tx_level(int slot, float level) {
        if (!isPort(slot) || level < 0) return pjsuaConstants.PJ_EINVAL;
        txLevels.put(slot, level);
        return pjsuaConstants.PJ_SUCCESS;
    }

    /** The transmit level last set on a conference port (1 when never set). */
    public static synchronized float conf_get_tx_level(int slot) {
        Float level = txLevels.get(slot);
        return level == null ? 1f : level;
    }

    private static boolean isPort(int slot) {
        if (slot == SOUND_DEVICE_SLOT) return started;
        for (Call call : calls.values()) {
            if (call.info.conf_slot == slot) return true;
        }
        return false;
    }

    public static synchronized int set_ec(long tailMs, long options) {
        if (!initialized) return pjsuaConstants.PJ_EINVALIDOP;
        ecTail = tailMs;
        ecOptions = options;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static void set_no_snd_dev() {
        synchronized (pjsua.class) {
            captureDev = playbackDev = -1;
        }
        closeSoundDevice(false);
    }

    public static int set_snd_dev(int captureDevice, int playbackDevice) {
        synchronized (pjsua.class) {
            captureDev = captureDevice;
            playbackDev = playbackDevice;
        }
        if (callUsesSoundDevice()) openSoundDevice();
        return pjsuaConstants.PJ_SUCCESS;
    }

    // The Callback hears of the device outside the lock, as of every other event.
    private static void openSoundDevice() {
        synchronized (pjsua.class) {
            if (soundDeviceOpen) return;
            soundDeviceOpen = true;
        }
        Callback cb = callback;
        if (cb != null) cb.on_setup_audio(pjsuaConstants.PJ_TRUE);
        if (cb != null) cb.on_setup_audio(pjsuaConstants.PJ_FALSE);
    }

    private static void closeSoundDevice(boolean onlyWhenIdle) {
        synchronized (pjsua.class) {
            if (!soundDeviceOpen || (onlyWhenIdle && callUsesSoundDevice())) return;
            soundDeviceOpen = false;
        }
        Callback cb = callback;
        if (cb != null) cb.on_teardown_audio();
    }

    private static synchronized boolean callUsesSoundDevice() {
        for (Call call : calls.values()) {
            if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
                    && call.info.media_status != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) return true;
        }
        return false;
    }

    // ---- accounts ----

    public static int acc_add(pjsua_acc_config cfg, int isDefault, int[] p_acc_id) {
        Account account = new Account();
        synchronized (pjsua.class) {
            if (!started) return pjsuaConstants.PJ_EINVALIDOP;
            if (cfg.getId() == null || !cfg.getId().getPtr().startsWith("sip:")) return pjsuaConstants.PJ_EINVAL;
            // Account ids only grow in this stub, so a deleted account's id is never reused,
            // whereas pjsua's account ids are indexes into its fixed account array, and the index
            // of a deleted account is handed out again.
            account.id = nextAccountId++;
            account.uri = cfg.getId().getPtr();
            account.regUri = cfg.getReg_uri() == null ? null : cfg.getReg_uri().getPtr();
            account.credCount = cfg.getCred_count();
            pjsip_cred_info cred = cfg.getCred_info();
            account.username = cred.getUsername() == null ? "" : cred.getUsername().getPtr();
            account.password = cred.getData() == null ? "" : cred.getData().getPtr();
            accounts.put(account.id, account);
            if (isDefault == pjsuaConstants.PJ_TRUE || defaultAccountId == -1) defaultAccountId = account.id;
            p_acc_id[0] = account.id;
        }
        if (account.regUri != null && account.regUri.length() > 0) register(account.id, true);
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int acc_get_info(int accId, pjsua_acc_info info) {
        Account account = accounts.get(accId);
        if (account == null) return pjsuaConstants.PJ_EINVAL;
        info.acc_uri = new pj_str_t(account.uri);
        info.status = account.status;
        info.status_text = new pj_str_t(account.statusText);
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int enum_accs(int[] ids, long[] count) {
        int n = 0;
        for (Integer id : accounts.keySet()) {
            if (n >= count[0] || n >= ids.length) break;
            ids[n++] = id;
        }
        count[0] = n;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int acc_del(int accId) {
        if (accounts.remove(accId) == null) return pjsuaConstants.PJ_EINVAL;
        if (defaultAccountId == accId) defaultAccountId = accounts.isEmpty() ? -1 : accounts.keySet().iterator().next();
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int acc_set_registration(int accId, int renew) {
        if (!accounts.containsKey(accId)) return pjsuaConstants.PJ_EINVAL;
        register(accId, renew != 0);
        return pjsuaConstants.PJ_SUCCESS;
    }

    // The registrar's answer, on the worker thread.
    private static synchronized void register(final int accId, final boolean renew) {
        if (worker == null) return;
        worker.execute(() -> {
            synchronized (pjsua.class) {
                Account account = accounts.get(accId);
                if (account == null) return;
                if (!renew) {
                    setStatus(account, pjsip_status_code.PJSIP_SC_OK);
                } else if (account.credCount == 0) {
                    setStatus(account, pjsip_status_code.PJSIP_SC_UNAUTHORIZED);
                } else if (account.username.isEmpty() || account.password.isEmpty()) {
                    setStatus(account, pjsip_status_code.PJSIP_SC_FORBIDDEN);
                } else {
                    setStatus(account, pjsip_status_code.PJSIP_SC_OK);
                }
            }
            Callback cb = callback;
            if (cb != null) cb.on_reg_state(accId);
        });
    }

    private static void setStatus(Account account, pjsip_status_code code) {
        account.status = code;
        account.statusText = reasonPhrase(code);
    }

    // ---- calls ----

    public static int call_make_call(int accId, pj_str_t dstUri, pjsua_call_setting setting, byte[] userData,
                                     pjsua_msg_data msgData, int[] p_call_id) {
        final Call call = new Call();
        final String uri = dstUri.getPtr();
        synchronized (pjsua.class) {
            if (!started || !accounts.containsKey(accId)) return pjsuaConstants.PJ_EINVAL;
            // A destination without '@' is refused with PJ_EINVAL in this stub, though pjsua
            // accepts a SIP URI that names only a host.
            if (uri == null || !uri.startsWith("sip:") || uri.indexOf('@') < 0) return pjsuaConstants.PJ_EINVAL;
            // Call ids only grow in this stub and an ended call stays in the map, so call_get_info
            // still answers for it; pjsua gives each call a free slot of its fixed call array, so
            // ids are reused and an ended call's slot is freed after its disconnect is reported.
            call.info.id = nextCallId++;
            call.info.acc_id = accId;
            call.info.remote_info = new pj_str_t(addressOf(uri));
            call.info.remote_contact = new pj_str_t("<" + addressOf(uri) + ">");
            setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_CALLING);
            calls.put(call.info.id, call);
            p_call_id[0] = call.info.id;
        }
        notifyCallState(call.info.id);

        final int callId = call.info.id;
        final String user = uri.substring(4, uri.indexOf('@'));
        if (user.isEmpty()) {
            farSide(callId, 100, () -> disconnect(call, pjsip_status_code.PJSIP_SC_ADDRESS_INCOMPLETE) ? callId : -1);
            return pjsuaConstants.PJ_SUCCESS;
        }
        farSide(callId, 100, () -> {
            if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING) return -1;
            call.info.last_status = pjsip_status_code.PJSIP_SC_RINGING;
            call.info.last_status_text = new pj_str_t(reasonPhrase(pjsip_status_code.PJSIP_SC_RINGING));
            setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY);
            return callId;
        });
        farSide(callId, 100 + Long.getLong("pjsua.stub.answer_ms", 1000), () -> {
            if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) return -1;
            call.info.last_status = pjsip_status_code.PJSIP_SC_OK;
            call.info.last_status_text = new pj_str_t(reasonPhrase(pjsip_status_code.PJSIP_SC_OK));
            setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
            return callId;
        });
        confirm(call, 100 + Long.getLong("pjsua.stub.answer_ms", 1000));
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int enum_calls(int[] ids, long[] count) {
        int n = 0;
        for (Call call : calls.values()) {
            if (n >= count[0] || n >= ids.length) break;
            if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) ids[n++] = call.info.id;
        }
        count[0] = n;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int call_get_info(int callId, pjsua_call_info info) {
        Call call = calls.get(callId);
        if (call == null) return pjsuaConstants.PJ_EINVAL;
        pjsua_call_info src = call.info;
        info.id = src.id;
        info.acc_id = src.acc_id;
        info.conf_slot = src.conf_slot;
        info.state = src.state;
        info.state_text = src.state_text;
        info.last_status = src.last_status;
        info.last_status_text = src.last_status_text;
        info.remote_info = src.remote_info;
        info.remote_contact = src.remote_contact;
        info.media_status = src.media_status;
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static int call_answer(int callId, long code, pj_str_t reason, pjsua_msg_data msgData) {
        final Call call;
        synchronized (pjsua.class) {
            call = calls.get(callId);
            if (call == null || !call.incoming) return pjsuaConstants.PJ_EINVAL;
            pjsip_inv_state state = call.info.state;
            if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                return pjsuaConstants.PJ_EINVALIDOP;
            }
            pjsip_status_code status = pjsip_status_code.swigToEnum((int) code);
            if (status == null || code < 100) return pjsuaConstants.PJ_EINVAL;
            if (code >= 300) {
                // A final negative answer ends the call.
                call.info.last_status = status;
                call.info.last_status_text = new pj_str_t(reasonPhrase(status));
                setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
                call.info.conf_slot = -1;
            } else {
                call.info.last_status = status;
                call.info.last_status_text = new pj_str_t(reasonPhrase(status));
                setInvState(call, code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                        : pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
            }
        }
        notifyCallState(callId);
        // The caller's ACK confirms an answered call.
        if (code >= 200 && code < 300) confirm(call, 100);
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static int call_hangup(int callId, long code, pj_str_t reason, pjsua_msg_data msgData) {
        final Call call;
        synchronized (pjsua.class) {
            call = calls.get(callId);
            if (call == null || call.info.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return pjsuaConstants.PJ_EINVAL;
            }
        }
        pjsip_status_code status;
        if (code != 0) {
            status = pjsip_status_code.swigToEnum((int) code);
            if (status == null) return pjsuaConstants.PJ_EINVAL;
        } else if (call.info.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                || call.info.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            status = pjsip_status_code.PJSIP_SC_OK; // BYE
        } else if (call.incoming) {
            status = pjsip_status_code.PJSIP_SC_DECLINE;
        } else {
            status = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED; // CANCEL
        }
        if (disconnect(call, status)) notifyCallState(callId);
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int call_update(int callId, long options, pjsua_msg_data msgData) {
        Call call = calls.get(callId);
        if (call == null) return pjsuaConstants.PJ_EINVAL;
        // Nothing is sent and no callback follows in this stub, whereas pjsua sends an UPDATE
        // request to the far side.
        return call.info.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                ? pjsuaConstants.PJ_SUCCESS : pjsuaConstants.PJ_EINVALIDOP;
    }

    public static synchronized int call_send_request(int callId, pj_str_t method, pjsua_msg_data msgData) {
        Call call = calls.get(callId);
        if (call == null || method == null || method.getPtr().isEmpty()) return pjsuaConstants.PJ_EINVAL;
        // The request is not sent anywhere in this stub, whereas pjsua sends it within the call's
        // dialog.
        return call.info.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
                ? pjsuaConstants.PJ_EINVALIDOP : pjsuaConstants.PJ_SUCCESS;
    }

    public static int call_set_hold(int callId, pjsua_msg_data msgData) {
        return changeMedia(callId, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
    }

    public static int call_reinvite(int callId, int unhold, pjsua_msg_data msgData) {
        synchronized (pjsua.class) {
            Call call = calls.get(callId);
            if (call != null && unhold == 0) {
                // A re-INVITE without unhold only returns a status in this stub, whereas pjsua
                // sends the re-INVITE and reports the renegotiated media through
                // on_call_media_state.
                return call.info.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                        ? pjsuaConstants.PJ_SUCCESS : pjsuaConstants.PJ_EINVALIDOP;
            }
        }
        return changeMedia(callId, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
    }

    // A re-INVITE: the far side's answer brings the new media state, on the worker thread.
    private static int changeMedia(final int callId, final pjsua_call_media_status media) {
        synchronized (pjsua.class) {
            final Call call = calls.get(callId);
            if (call == null) return pjsuaConstants.PJ_EINVAL;
            if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) return pjsuaConstants.PJ_EINVALIDOP;
            worker.execute(() -> {
                synchronized (pjsua.class) {
                    if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) return;
                    call.info.media_status = media;
                }
                Callback cb = callback;
                if (cb != null) cb.on_call_media_state(callId);
            });
        }
        return pjsuaConstants.PJ_SUCCESS;
    }

    public static synchronized int call_dial_dtmf(int callId, pj_str_t digits) {
        Call call = calls.get(callId);
        if (call == null || digits == null || !digits.getPtr().matches("[0-9*#A-Da-d]+")) return pjsuaConstants.PJ_EINVAL;
        if (call.info.media_status != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) return pjsuaConstants.PJ_EINVALIDOP;
        call.dtmf.append(digits.getPtr());
        return pjsuaConstants.PJ_SUCCESS;
    }

    /** The DTMF digits sent so far in a call (empty for an unknown call). */
    public static synchronized String get_sent_dtmf(int callId) {
        Call call = calls.get(callId);
        return call == null ? "" : call.dtmf.toString();
    }

    public static synchronized int call_get_conf_port(int callId) {
        Call call = calls.get(callId);
        if (call == null || call.info.media_status == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) return -1;
        return call.info.conf_slot;
    }

    // The binding's own bookkeeping hooks, called first by the app's callbacks; nothing to track here.
    public static void css_on_call_state(int callId, pjsip_event e) {
    }

    public static void css_on_call_media_state(int callId) {
    }

    // ---- the far side played by a test or a run ----

    /**
     * A caller rings the default account: the call is reported to Callback.on_incoming_call on the
     * worker thread. Returns the call id, or -1 when pjsua is not started or has no account.
     */
    public static int simulate_incoming_call(String remoteUri) {
        final Call call = new Call();
        synchronized (pjsua.class) {
            if (!started || defaultAccountId == -1) return -1;
            call.incoming = true;
            call.info.id = nextCallId++;
            call.info.acc_id = defaultAccountId;
            call.info.remote_info = new pj_str_t(remoteUri);
            call.info.remote_contact = new pj_str_t("<" + addressOf(remoteUri) + ">");
            setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
            calls.put(call.info.id, call);
            final int accId = defaultAccountId;
            worker.execute(() -> {
                Callback cb = callback;
                if (cb != null) cb.on_incoming_call(accId, call.info.id, new SWIGTYPE_p_pjsip_rx_data());
            });
        }
        return call.info.id;
    }

    /**
     * The far side ends a call (BYE when answered, CANCEL while ringing), reported on the worker
     * thread. Returns PJ_SUCCESS, or PJ_EINVAL for an unknown or ended call.
     */
    public static int simulate_remote_hangup(final int callId) {
        synchronized (pjsua.class) {
            final Call call = calls.get(callId);
            if (call == null || worker == null || call.info.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return pjsuaConstants.PJ_EINVAL;
            }
            farSide(callId, 0, () -> disconnect(call, call.info.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                    ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED) ? callId : -1);
        }
        return pjsuaConstants.PJ_SUCCESS;
    }

    // ---- helpers ----

    private interface Step {
        // Changes the call under the lock; returns the call id to report, or -1 for nothing.
        int apply();
    }

    private static synchronized void farSide(int callId, long delayMs, final Step step) {
        if (worker == null) return;
        worker.schedule(() -> {
            int report;
            synchronized (pjsua.class) {
                report = step.apply();
            }
            if (report != -1) notifyCallState(report);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    // CONFIRMED, then the media becomes active on the call's conference slot.
    private static void confirm(final Call call, long delayMs) {
        final int callId = call.info.id;
        farSide(callId, delayMs, () -> {
            if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) return -1;
            setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
            return callId;
        });
        synchronized (pjsua.class) {
            if (worker == null) return;
            worker.schedule(() -> {
                synchronized (pjsua.class) {
                    if (call.info.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) return;
                    call.info.conf_slot = callId + 1;
                    call.info.media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
                }
                Callback cb = callback;
                if (cb != null) cb.on_call_media_state(callId);
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    // Ends a call with a status; false when it had already ended.
    private static synchronized boolean disconnect(Call call, pjsip_status_code status) {
        if (call.info.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return false;
        CallRecorder recorder = onCallEnded;
        Account account = accounts.get(call.info.acc_id);
        String remote = userOf(call.info.remote_info.getPtr());
        if (recorder != null && account != null && !remote.isEmpty()) {
            String local = userOf(account.uri);
            boolean answered = call.confirmedAt != 0;
            recorder.ended(call.incoming ? remote : local, call.incoming ? local : remote,
                    answered ? Math.max(1, (System.currentTimeMillis() - call.confirmedAt) / 1000) : 0,
                    answered ? "normal" : "no_answer");
        }
        call.info.last_status = status;
        call.info.last_status_text = new pj_str_t(status == pjsip_status_code.PJSIP_SC_OK
                ? "Normal call clearing" : reasonPhrase(status));
        setInvState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        call.info.media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        call.info.conf_slot = -1;
        return true;
    }

    private static void notifyCallState(int callId) {
        Callback cb = callback;
        if (cb != null) cb.on_call_state(callId, new pjsip_event());
        closeSoundDevice(true);
    }

    private static void setInvState(Call call, pjsip_inv_state state) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) call.confirmedAt = System.currentTimeMillis();
        call.info.state = state;
        call.info.state_text = new pj_str_t(state.name().substring("PJSIP_INV_STATE_".length()));
    }

    // "sip:user@host;transport=tcp?X-Header=v" -> "sip:user@host"
    private static String addressOf(String uri) {
        int end = uri.length();
        for (char c : new char[] {';', '?'}) {
            int i = uri.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        return uri.substring(0, end);
    }

    // "\"Ann\" <sip:user@host>" -> "user"
    private static String userOf(String uri) {
        return uri.replaceFirst("^.*?sip:([^@]*)@.*$", "$1");
    }

    private static String reasonPhrase(pjsip_status_code code) {
        switch (code) {
            case PJSIP_SC_RINGING: return "Ringing";
            case PJSIP_SC_OK: return "OK";
            case PJSIP_SC_UNAUTHORIZED: return "Unauthorized";
            case PJSIP_SC_FORBIDDEN: return "Forbidden";
            case PJSIP_SC_NOT_FOUND: return "Not Found";
            case PJSIP_SC_TEMPORARILY_UNAVAILABLE: return "Temporarily Unavailable";
            case PJSIP_SC_ADDRESS_INCOMPLETE: return "Address Incomplete";
            case PJSIP_SC_BUSY_HERE: return "Busy Here";
            case PJSIP_SC_REQUEST_TERMINATED: return "Request Terminated";
            case PJSIP_SC_DECLINE: return "Decline";
            // Codes missing from the switch get their upper-case constant name in this stub, so
            // 600 gives "BUSY EVERYWHERE", where pjsip's reason phrase is "Busy Everywhere".
            default: return code.name().substring("PJSIP_SC_".length()).replace('_', ' ');
        }
    }
}
