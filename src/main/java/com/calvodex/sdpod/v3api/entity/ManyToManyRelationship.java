package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A relationship entity ("type": "relationship") between two entities: each record links one of
 * each, and its combined unique fields ("unique") identify the pair.
 */
public class ManyToManyRelationship extends Entity {

    public ManyToManyRelationship(JSONObject entityJSON, String portal) {
        super(entityJSON, portal);
    }
}
