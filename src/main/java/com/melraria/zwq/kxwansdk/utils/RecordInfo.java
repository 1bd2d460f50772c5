/*
 * Holds a record's name, used_time and cardno as strings, filled from a JSON object by parseJson.
 */
package com.melraria.zwq.kxwansdk.utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordInfo implements Serializable {
    private String name;
    private String used_time;
    private String cardno;

    /**
     * All three keys are required; a missing one throws JSONException after the earlier fields
     * have been assigned.
     */
    public void parseJson(JSONObject object) throws JSONException {
        name = object.getString("name");
        used_time = object.getString("used_time");
        cardno = object.getString("cardno");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsed_time() {
        return used_time;
    }

    public void setUsed_time(String used_time) {
        this.used_time = used_time;
    }

    public String getCardno() {
        return cardno;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }
}
