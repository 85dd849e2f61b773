package com.elmetia.core;

/**
 * The data behind a list row; its id finds the row again in a ListAdapter.
 */
public interface ItemDataSource {
    /**
     * Compared with equals; a row whose id is null is never found.
     */
    String getItemId();
}
