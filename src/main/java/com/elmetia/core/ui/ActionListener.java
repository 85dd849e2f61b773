package com.elmetia.core.ui;

import com.elmetia.core.ListItem;

/**
 * Callback for an action on a list item; the action and extra data are passed along.
 */
public interface ActionListener {
    void onAction(ListItem item, int action, Object extras);
}
