// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/**
 * Receiver of pjsua's events, registered with pjsua.setCallbackObject. The app overrides what it
 * needs; the defaults do nothing.
 */
public class Callback {
    public void on_call_state(int call_id, pjsip_event e) {
    }

    public void on_call_media_state(int call_id) {
    }

    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
    }

    public void on_reg_state(int acc_id) {
    }

    public int on_set_micro_source() {
        return 0;
    }

    public void on_setup_audio(int beforeInit) {
    }

    public void on_teardown_audio() {
    }

    public int on_validate_audio_clock_rate(int clockRate) {
        return 0;
    }
}
