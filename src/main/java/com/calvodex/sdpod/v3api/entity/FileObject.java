/*
 * Holds the four details of a stored file, all final, and renders them as a JSON object with the
 * same four keys on every call.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A stored file that a FILE field refers to, shown as {"file_id", "name", "size", "content_type"}.
 */
public class FileObject {

    private final Object fileId;
    private final String name;
    private final long size;
    private final String contentType;

    public FileObject(Object fileId, String name, long size, String contentType) {
        this.fileId = fileId;
        this.name = name;
        this.size = size;
        this.contentType = contentType;
    }

    public JSONObject getAsJson() {
        JSONObject json = new JSONObject();
        // Null values are written as JSONObject.NULL so the key stays present, because org.json's
        // put with a Java null removes the key instead.
        json.put("file_id", fileId == null ? JSONObject.NULL : fileId);
        json.put("name", name == null ? JSONObject.NULL : name);
        json.put("size", size);
        json.put("content_type", contentType == null ? JSONObject.NULL : contentType);
        return json;
    }
}
