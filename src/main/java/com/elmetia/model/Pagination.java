package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of a server list: the models of the given class read from the array under the given
 * key, and the total the server counts.
 */
public class Pagination {
    private final String key;
    private final Class<? extends BaseModel> modelClass;
    private final ArrayList<BaseModel> items = new ArrayList<BaseModel>();
    private long totalCount;
    /**
     * The server's time of the reply (milliseconds), which lists keep to mark the rows that came
     * after it next time.
     */
    public long requestTime;

    public Pagination(String key, Class<? extends BaseModel> modelClass) {
        this.key = key;
        this.modelClass = modelClass;
    }

    public void parse(JSONObject json) throws ReflectiveOperationException {
        // Cleared so that parsing again replaces the page instead of appending. getItems() hands
        // out this same list, so holders see the change.
        items.clear();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Built by reflection, so a model class without a no-argument constructor makes parse
            // throw ReflectiveOperationException.
            BaseModel model = modelClass.getDeclaredConstructor().newInstance();
            model.parse(array.optJSONObject(i));
            items.add(model);
        }
        // Without "total", the count is this page's size: a page of 20 rows reads as 20.
        totalCount = json.optLong("total", items.size());
        // Without "time", requestTime is 0.
        requestTime = json.optLong("time");
    }

    @SuppressWarnings("rawtypes")
    public ArrayList getItems() {
        return items;
    }

    /**
     * Keeps the first count items.
     */
    public void truncate(int count) {
        // Removes from the end; a count at or above the size changes nothing, and totalCount is
        // not touched.
        while (items.size() > count) {
            items.remove(items.size() - 1);
        }
    }

    public long getTotalCount() {
        return totalCount;
    }
}
