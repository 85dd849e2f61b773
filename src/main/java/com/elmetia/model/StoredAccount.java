package com.elmetia.model;

import android.content.Context;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.login.AccountStore;
import com.elmetia.open.KTUser;

/**
 * An account stored on the device, which the account picker offers: who it is, how it shows, and
 * how many game checks it has failed. Two failures disable it.
 */
public class StoredAccount {
    public static final int MAX_FAILURES = 2;

    public KTUser user;
    public UserProfile profile;
    private int failedCount;

    public StoredAccount(UserProfile profile, int failedCount) {
        this.profile = profile;
        this.user = profile.toKTUser();
        this.failedCount = failedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    /**
     * A passed check clears the count and stores the account, so earlier failures stop counting
     * toward disabling it.
     */
    public void onVerifySuccess(Context context) {
        failedCount = 0;
        AccountStore.saveAccount(context, this);
    }

    public void onVerifyFailure(Context context) {
        failedCount++;
        AccountStore.saveAccount(context, this);
        // Posted on every failure from the second on, not only when the count first reaches
        // MAX_FAILURES.
        if (failedCount >= MAX_FAILURES) {
            NotificationCenter.post("com.elmetia.notification.sso.account.disabled");
        }
    }
}
