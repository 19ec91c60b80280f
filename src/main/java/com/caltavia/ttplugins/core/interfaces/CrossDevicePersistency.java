/*
 * Stores objects by string key across devices, with sign-in and sign-out; a Listener hears which
 * keys changed and why, and ConflictResolutionResponse picks local or remote data.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CrossDevicePersistency {
    interface Listener {
        void onUpdate(String[] keysUpdated);
        void onStoreChangeReasonKey(String[] changedKeys, long changeReason);
    };

    enum ConflictResolutionResponse {
       LOCAL,
       REMOTE
    };

    void signOut();
    void onStoreChangeResponse(String reason);
    void setObjectForKey(Object obj, String key);
    Object objectForKey(String key);

    /// Attempts silent login.
    void signIn();
}
