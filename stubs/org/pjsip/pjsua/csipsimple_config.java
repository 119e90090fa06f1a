// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** The binding's own extra configuration (compact headers, extra audio codecs). */
public class csipsimple_config {
    private int use_compact_form_headers;
    private final dynamic_factory[] extra_aud_codecs = new dynamic_factory[64];
    private long extra_aud_codecs_cnt;

    public csipsimple_config() {
        for (int i = 0; i < extra_aud_codecs.length; i++) extra_aud_codecs[i] = new dynamic_factory();
    }

    public void setUse_compact_form_headers(int value) { use_compact_form_headers = value; }
    public dynamic_factory[] getExtra_aud_codecs() { return extra_aud_codecs; }
    public void setExtra_aud_codecs_cnt(long value) { extra_aud_codecs_cnt = value; }
    public long getExtra_aud_codecs_cnt() { return extra_aud_codecs_cnt; }
}
