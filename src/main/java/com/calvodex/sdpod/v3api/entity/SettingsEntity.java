package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity of single-record settings ("type": "settings"): its values are read and written as
 * one object, without ids, by its handler (SettingsDefaultHandler).
 */
public class SettingsEntity extends Entity {

    public SettingsEntity(JSONObject entityJSON, String portal) {
        super(entityJSON, portal);
    }
}
