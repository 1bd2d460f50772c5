/*
 * Holds one entry's id, status, title and description, filled from a JSON object by parseJson and
 * read through plain getters.
 */
package com.melraria.zwq.kxwansdk.utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo implements Serializable {
    private String id;
    private String status;
    private String title;
    private String description;

    /**
     * Each key must be present or getString throws JSONException, which leaves the fields read
     * before it already set. A numeric value is coerced, so an id of 3 becomes "3".
     */
    public void parseJson(JSONObject object) throws JSONException {
        id = object.getString("id");
        status = object.getString("status");
        title = object.getString("title");
        description = object.getString("description");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
