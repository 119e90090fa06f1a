// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** pjsua's global configuration. The name servers are only stored: the stand-in resolves nothing. */
public class pjsua_config {
    private pj_str_t user_agent;
    private pjsua_callback cb;
    private long thread_cnt;
    private long nameserver_count;
    private pj_str_t[] nameserver = new pj_str_t[0];
    private pj_str_t stun_domain;
    private int stun_map_use_stun2;

    public void setUser_agent(pj_str_t value) { user_agent = value; }
    public pj_str_t getUser_agent() { return user_agent; }
    /**
     * This is only stored; pjsua calls this table on call and registration events.
     */
    public void setCb(pjsua_callback value) { cb = value; }
    public void setThread_cnt(long value) { thread_cnt = value; }
    public long getThread_cnt() { return thread_cnt; }
    public void setNameserver_count(long value) { nameserver_count = value; }
    public long getNameserver_count() { return nameserver_count; }
    public void setNameserver(pj_str_t[] value) { nameserver = value; }
    public pj_str_t[] getNameserver() { return nameserver; }
    public void setStun_domain(pj_str_t value) { stun_domain = value; }
    public pj_str_t getStun_domain() { return stun_domain; }
    public void setStun_map_use_stun2(int value) { stun_map_use_stun2 = value; }
}
