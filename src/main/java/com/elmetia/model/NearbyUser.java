package com.elmetia.model;

import org.json.JSONObject;

/**
 * A user near the signed-in user, with the distance in metres.
 */
public class NearbyUser extends UserProfile {
    public double distance;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        // A missing distance reads as NaN, not 0.
        distance = json.optDouble("distance");
    }
}
