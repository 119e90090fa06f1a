// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** State of a call, filled by pjsua.call_get_info. */
public class pjsua_call_info {
    int id = -1, acc_id = -1, conf_slot = -1;
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pj_str_t state_text = new pj_str_t("");
    pjsip_status_code last_status;
    pj_str_t last_status_text = new pj_str_t("");
    pj_str_t remote_info = new pj_str_t(""), remote_contact = new pj_str_t("");
    pjsua_call_media_status media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;

    public int getId() { return id; }
    public int getAcc_id() { return acc_id; }
    public pjsip_inv_state getState() { return state; }
    public pj_str_t getState_text() { return state_text; }
    public pjsip_status_code getLast_status() { return last_status; }
    public pj_str_t getLast_status_text() { return last_status_text; }
    public pj_str_t getRemote_info() { return remote_info; }
    public pj_str_t getRemote_contact() { return remote_contact; }
    public pjsua_call_media_status getMedia_status() { return media_status; }
    public int getConf_slot() { return conf_slot; }
}
