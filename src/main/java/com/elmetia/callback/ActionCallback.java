package com.elmetia.callback;

/**
 * Told when the user cancels a running action, such as a loading dialog.
 */
public interface ActionCallback {
    void onCancel();
}
