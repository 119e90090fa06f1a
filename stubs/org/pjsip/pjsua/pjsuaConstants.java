// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** pjsua's constants. */
public interface pjsuaConstants {
    int PJ_SUCCESS = 0;
    int PJ_TRUE = 1;
    int PJ_FALSE = 0;
    /** pj_status_t of an operation that is not valid in the current state (PJ_EINVALIDOP). */
    int PJ_EINVALIDOP = 70013;
    /** pj_status_t of a bad argument, e.g. an unknown call or account id (PJ_EINVAL). */
    int PJ_EINVAL = 70004;
    pjsua_callback WRAPPER_CALLBACK_STRUCT = new pjsua_callback();
}
