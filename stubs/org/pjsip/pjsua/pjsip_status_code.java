// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** SIP status codes (the ones the app and this stand-in name). */
public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_CALL_BEING_FORWARDED(181),
    PJSIP_SC_QUEUED(182),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_ACCEPTED(202),
    PJSIP_SC_BAD_REQUEST(400),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_PAYMENT_REQUIRED(402),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_METHOD_NOT_ALLOWED(405),
    PJSIP_SC_NOT_ACCEPTABLE(406),
    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_GONE(410),
    PJSIP_SC_REQUEST_ENTITY_TOO_LARGE(413),
    PJSIP_SC_REQUEST_URI_TOO_LONG(414),
    PJSIP_SC_UNSUPPORTED_MEDIA_TYPE(415),
    PJSIP_SC_UNSUPPORTED_URI_SCHEME(416),
    PJSIP_SC_BAD_EXTENSION(420),
    PJSIP_SC_EXTENSION_REQUIRED(421),
    PJSIP_SC_INTERVAL_TOO_BRIEF(423),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_LOOP_DETECTED(482),
    PJSIP_SC_TOO_MANY_HOPS(483),
    PJSIP_SC_ADDRESS_INCOMPLETE(484),
    PJSIP_AC_AMBIGUOUS(485),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_NOT_ACCEPTABLE_HERE(488),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_NOT_IMPLEMENTED(501),
    PJSIP_SC_BAD_GATEWAY(502),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_SERVER_TIMEOUT(504),
    PJSIP_SC_VERSION_NOT_SUPPORTED(505),
    PJSIP_SC_MESSAGE_TOO_LARGE(513),
    PJSIP_SC_BUSY_EVERYWHERE(600),
    PJSIP_SC_DECLINE(603),
    PJSIP_SC_DOES_NOT_EXIST_ANYWHERE(604),
    PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE(606);

    private final int swigValue;

    pjsip_status_code(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    /** The constant of a numeric code; null for a code without one. */
    public static pjsip_status_code swigToEnum(int swigValue) {
        for (pjsip_status_code code : values()) {
            if (code.swigValue == swigValue) return code;
        }
        // A numeric code with no constant here gives null in this stub, unlike a SWIG-generated
        // swigToEnum, which throws IllegalArgumentException for an unknown value.
        return null;
    }
}
