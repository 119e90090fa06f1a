// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** STUN use of an account. */
public enum pjsua_stun_use {
    PJSUA_STUN_USE_DEFAULT,
    PJSUA_STUN_USE_DISABLED
}
