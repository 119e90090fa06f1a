// Stand-in for the Tapjoy SDK, which no registry serves: connect succeeds, no content is ever available.
package com.tapjoy;

/** Stand-in for com.tapjoy.TJError. */
public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
