// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** The received INVITE of an incoming call (opaque to the app). */
public class SWIGTYPE_p_pjsip_rx_data {
}
