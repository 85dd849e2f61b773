/*
 * Keeps the device's accounts as one JSON object in shared preferences, keyed by account key. Each
 * value holds the profile plus its "failed" count. Every call reads the whole object, changes it
 * and writes all of it back. Loading lists the accounts in the reverse of their key order, so the
 * account saved last comes first.
 */
package com.elmetia.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.kryptanium.util.PrefUtil;
import com.elmetia.model.StoredAccount;
import com.elmetia.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The accounts that have signed in on this device, newest first, kept across starts, with the
 * game checks each has failed.
 */
public class AccountStore {
    /**
     * Preference key under which the whole JSON object of accounts is stored as a single string.
     */
    private static final String KEY = "elmetia_accounts";

    /**
     * @param enabledOnly leave out the accounts that failed too many game checks
     */
    public static ArrayList<StoredAccount> loadAccounts(Context context, boolean enabledOnly) {
        ArrayList<StoredAccount> accounts = new ArrayList<StoredAccount>();
        JSONObject stored = read(context);
        // Each account is inserted at index 0, which reverses the stored order: keys a then b give
        // [b, a].
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            JSONObject account = stored.optJSONObject(keys.next());
            UserProfile profile = new UserProfile();
            profile.parse(account);
            StoredAccount model = new StoredAccount(profile, account.optInt("failed"));
            // With enabledOnly, an account is kept only while its failed count is below
            // MAX_FAILURES.
            if (!enabledOnly || model.getFailedCount() < StoredAccount.MAX_FAILURES) {
                accounts.add(0, model);
            }
        }
        return accounts;
    }

    /**
     * The newest stored account, or null when there is none.
     */
    public static StoredAccount getSsoAccount(Context context, boolean enabledOnly) {
        ArrayList<StoredAccount> accounts = loadAccounts(context, enabledOnly);
        // With enabledOnly, this is the newest account still under the failure limit.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public static void saveAccount(Context context, StoredAccount account) {
        JSONObject stored = read(context);
        String key = account.user.getAccountKey();
        try {
            // Removing before putting moves an existing key to the end of the object's key order,
            // so an account that is saved again loads as the newest.
            stored.remove(key);
            stored.put(key, account.profile.toJSON().put("failed", account.getFailedCount()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        write(context, stored);
    }

    public static void removeAccount(Context context, String accountKey) {
        JSONObject stored = read(context);
        // A key that is not stored leaves the object unchanged, but it is still written back.
        stored.remove(accountKey);
        write(context, stored);
    }

    private static JSONObject read(Context context) {
        try {
            // With nothing stored, the default "{}" gives an empty object. A string that does not
            // parse also gives an empty one, which the next write then stores in place of the old
            // value.
            return new JSONObject(PrefUtil.getPreferences(context).getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void write(Context context, JSONObject stored) {
        SharedPreferences.Editor editor = PrefUtil.getEditor(context);
        // The whole serialized object replaces the previous string; nothing is merged with what
        // was stored.
        editor.putString(KEY, stored.toString());
        PrefUtil.commitEditor(editor);
    }
}
