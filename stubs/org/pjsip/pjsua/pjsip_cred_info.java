// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** A credential of an account. */
public class pjsip_cred_info {
    private pj_str_t realm, scheme, username, data;
    private int data_type;

    public void setRealm(pj_str_t value) { realm = value; }
    public pj_str_t getRealm() { return realm; }
    public void setScheme(pj_str_t value) { scheme = value; }
    public void setUsername(pj_str_t value) { username = value; }
    public pj_str_t getUsername() { return username; }
    public void setData_type(int value) { data_type = value; }
    public void setData(pj_str_t value) { data = value; }
    public pj_str_t getData() { return data; }
}
