// Stand-in for the Tapjoy SDK, which no registry serves: connect succeeds, no content is ever available.
package com.tapjoy;

/** Stand-in for com.tapjoy.TJActionRequest. */
public interface TJActionRequest {
}
