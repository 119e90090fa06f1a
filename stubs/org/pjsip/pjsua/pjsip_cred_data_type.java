// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** How a credential's data is given. */
public enum pjsip_cred_data_type {
    PJSIP_CRED_DATA_PLAIN_PASSWD,
    PJSIP_CRED_DATA_DIGEST
}
