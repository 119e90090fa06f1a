// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** Settings of a new call. */
public class pjsua_call_setting {
    private long aud_cnt = 1, vid_cnt;

    public void setAud_cnt(long value) { aud_cnt = value; }
    public long getAud_cnt() { return aud_cnt; }
    public void setVid_cnt(long value) { vid_cnt = value; }
}
