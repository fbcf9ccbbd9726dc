package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * One entry of a field's "tuple_properties": a named limit on how many values a collection field
 * may hold ({"name": ..., "max_limit": n}; a missing limit is -1, no limit).
 */
public class TupleProperty {

    private final long maximumLimit;

    public TupleProperty(JSONObject json) {
        this.maximumLimit = json.optLong("max_limit", -1L);
    }

    public long getMaximumLimit() {
        return maximumLimit;
    }
}
