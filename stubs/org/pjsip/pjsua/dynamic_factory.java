// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** An extra codec loaded from a shared library. */
public class dynamic_factory {
    private pj_str_t shared_lib_path, init_factory_name;

    public void setShared_lib_path(pj_str_t value) { shared_lib_path = value; }
    public pj_str_t getShared_lib_path() { return shared_lib_path; }
    public void setInit_factory_name(pj_str_t value) { init_factory_name = value; }
    public pj_str_t getInit_factory_name() { return init_factory_name; }
}
