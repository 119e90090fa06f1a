// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** Extra headers / body of an outgoing request (the app passes none). */
public class pjsua_msg_data {
}
