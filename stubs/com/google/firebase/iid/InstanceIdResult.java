// Stand-in for Firebase Instance ID's result, which no registry serves: only the member the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
