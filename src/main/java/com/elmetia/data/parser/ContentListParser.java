package com.elmetia.data.parser;

import com.elmetia.model.Pagination;
import com.elmetia.model.BaseModel;

import org.json.JSONObject;

/**
 * A page of a list that the server pages with a cursor: the models, and the cursor of the next
 * page.
 */
public class ContentListParser extends Pagination {
    public String nextCursor;

    public ContentListParser(String key, Class<? extends BaseModel> modelClass) {
        super(key, modelClass);
    }

    @Override
    public void parse(JSONObject json) throws ReflectiveOperationException {
        super.parse(json);
        // A missing "next_cursor" gives "0", the cursor that listMessages takes for the first
        // page.
        nextCursor = json.optString("next_cursor", "0");
    }
}
