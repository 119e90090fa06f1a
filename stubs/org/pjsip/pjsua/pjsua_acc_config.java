// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** Configuration of a SIP account. */
public class pjsua_acc_config {
    private pj_str_t id, reg_uri;
    private long reg_timeout, cred_count;
    private int allow_contact_rewrite;
    private pjsua_stun_use sip_stun_use = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT;
    private pjsua_stun_use media_stun_use = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT;
    private final pjsip_cred_info cred_info = new pjsip_cred_info();

    public void setId(pj_str_t value) { id = value; }
    public pj_str_t getId() { return id; }
    public void setReg_uri(pj_str_t value) { reg_uri = value; }
    public pj_str_t getReg_uri() { return reg_uri; }
    /**
     * reg_timeout, allow_contact_rewrite and both STUN settings are private with no getter, so
     * they change nothing here, whereas pjsua applies them to registration and transport.
     */
    public void setReg_timeout(long value) { reg_timeout = value; }
    public void setAllow_contact_rewrite(int value) { allow_contact_rewrite = value; }
    public void setSip_stun_use(pjsua_stun_use value) { sip_stun_use = value; }
    public void setMedia_stun_use(pjsua_stun_use value) { media_stun_use = value; }
    public void setCred_count(long value) { cred_count = value; }
    public long getCred_count() { return cred_count; }
    public pjsip_cred_info getCred_info() { return cred_info; }
}
