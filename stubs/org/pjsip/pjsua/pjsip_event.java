// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** The event that caused a call state change (opaque to the app). */
public class pjsip_event {
}
