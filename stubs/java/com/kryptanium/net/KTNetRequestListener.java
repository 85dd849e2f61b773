// Stand-in for the Kryptanium SDK's request listener (outside code that no registry serves).
package com.kryptanium.net;

public interface KTNetRequestListener {
    /**
     * Called on the main thread: on success with the parsed result, on failure with a KTError.
     */
    void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error);
}
