/*
 * Maps a field type name, matched without regard to case, to the value used when a field may not
 * be left empty. Numeric types give zero, collection types a new empty JSON container, and unknown
 * names an empty string.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default values per field type name (as Field.getType() gives it), used to fill fields that
 * may not be left empty.
 */
public class FieldTypes {

    private FieldTypes() {
    }

    public static Object getDefaultValue(String type) {
        // A null type name gives JSON null instead of failing in toLowerCase.
        if (type == null) {
            return JSONObject.NULL;
        }
        switch (type.toLowerCase()) {
            case "int":
            case "long":
            case "sequence_number":
            case "timediff":
            case "memory":
                return 0L;
            case "float":
            case "double":
            case "cost":
                return 0.0d;
            case "boolean":
                return false;
            case "date":
            case "datetime":
            case "age":
                // Date-like types default to the current time in epoch milliseconds, so each call
                // gives a new value.
                return System.currentTimeMillis();
            case "jsonarray":
            case "multi_select":
                return new JSONArray();
            case "jsonobject":
                return new JSONObject();
            case "refered_field":
            case "attachment":
            case "file":
            case "image":
            case "criteria":
                return JSONObject.NULL;
            default:
                return "";
        }
    }
}
