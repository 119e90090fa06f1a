// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** pjsua's native callback table; the app passes pjsuaConstants.WRAPPER_CALLBACK_STRUCT. */
public class pjsua_callback {
}
