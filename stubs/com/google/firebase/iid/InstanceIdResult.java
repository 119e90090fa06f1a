// Stand-in for Firebase Instance ID (firebase-iid), which no registry serves.
package com.google.firebase.iid;

/** Stand-in for com.google.firebase.iid.InstanceIdResult. */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
