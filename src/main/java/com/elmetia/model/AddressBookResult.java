package com.elmetia.model;

import com.elmetia.core.ItemDataSource;

import org.json.JSONObject;

/**
 * An address-book entry matched on the server: the contact's name, whether the number has an
 * account (status 0: none) and whether that user is already a friend.
 */
public class AddressBookResult extends UserProfile implements ItemDataSource {
    public String contactName;
    public int status;
    public boolean isFriend;

    @Override
    public void parse(JSONObject json) {
        // The profile fields, phone among them, come from the parent first.
        super.parse(json);
        contactName = json.optString("contact_name");
        status = json.optInt("status");
        isFriend = json.optBoolean("is_friend");
    }

    @Override
    public String getItemId() {
        // Rows are named by phone number, so two entries with the same number share an id.
        return phone;
    }
}
