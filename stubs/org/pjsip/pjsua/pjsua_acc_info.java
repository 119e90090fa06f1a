// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** Registration state of an account, filled by pjsua.acc_get_info. */
public class pjsua_acc_info {
    pj_str_t acc_uri = new pj_str_t("");
    pjsip_status_code status;
    pj_str_t status_text = new pj_str_t("");

    public pj_str_t getAcc_uri() { return acc_uri; }
    public pjsip_status_code getStatus() { return status; }
    public pj_str_t getStatus_text() { return status_text; }
}
