// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** A pjsip string. */
public class pj_str_t {
    private final String ptr;

    public pj_str_t(String ptr) {
        this.ptr = ptr;
    }

    public String getPtr() {
        return ptr;
    }

    @Override
    public String toString() {
        // SWIG classes keep Object's toString; this one gives the text.
        return ptr;
    }
}
