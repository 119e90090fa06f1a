// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** pjsua's logging configuration. */
public class pjsua_logging_config {
    private long console_level = 4;
    private long level = 5;
    private int msg_logging = pjsuaConstants.PJ_TRUE;

    public void setConsole_level(long value) { console_level = value; }
    public void setLevel(long value) { level = value; }
    public long getLevel() { return level; }
    public void setMsg_logging(int value) { msg_logging = value; }
}
