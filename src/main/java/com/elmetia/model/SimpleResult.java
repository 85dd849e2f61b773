package com.elmetia.model;

import org.json.JSONObject;

/**
 * A reply that only tells that the call succeeded.
 */
public class SimpleResult extends BaseModel {
    /**
     * Nothing is read: a successful call is the whole answer.
     */
    @Override
    public void parse(JSONObject json) {
    }
}
