// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** Configuration of a SIP transport. */
public class pjsua_transport_config {
    private long port;

    public void setPort(long value) { port = value; }
    public long getPort() { return port; }
}
