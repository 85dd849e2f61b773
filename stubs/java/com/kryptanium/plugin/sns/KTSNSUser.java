// Stand-in for the Kryptanium SDK's SNS user (outside code that no registry serves): an account on a
// social network, by its id there and its name.
package com.kryptanium.plugin.sns;

public class KTSNSUser {
    private final String userId;
    private final String name;

    public KTSNSUser(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
