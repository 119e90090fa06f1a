// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** SIP transport types. */
public enum pjsip_transport_type_e {
    /**
     * Only three of pjsip's transport types; TLS is absent.
     */
    PJSIP_TRANSPORT_UNSPECIFIED,
    PJSIP_TRANSPORT_UDP,
    PJSIP_TRANSPORT_TCP
}
