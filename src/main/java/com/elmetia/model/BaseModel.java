package com.elmetia.model;

import org.json.JSONObject;

/**
 * Base of every model that the server's lists hold: each one reads itself from its JSON object.
 */
public abstract class BaseModel {
    /**
     * Pagination builds subclasses through their no-argument constructor, so each needs one.
     */
    public abstract void parse(JSONObject json);
}
