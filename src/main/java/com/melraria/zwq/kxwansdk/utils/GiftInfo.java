/*
 * Holds one gift pack record, which parseJson fills from a server JSON object, with a getter and
 * setter for each field. Every field is kept as a String, including the count and the flag, so
 * callers must convert them. Being Serializable, a whole instance can be put into an Intent extra
 * or a Bundle.
 */
package com.melraria.zwq.kxwansdk.utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftInfo implements Serializable {
    
    private String gfid;
    private String name; //礼包文字
    private String content; //礼包内容
    private String receive_way; //领取方式
    private String card_count;
    private String is_get;

    /**
     * Reads the six keys in order with getString, which throws JSONException on a missing key, so
     * the fields assigned before the failing key keep their new values and the rest keep their old
     * ones.
     */
    public void parseJson(JSONObject object) throws JSONException {
        gfid = object.getString("gfid");
        name = object.getString("name");
        content = object.getString("content");
        receive_way = object.getString("receive_way");
        card_count = object.getString("card_count");
        is_get = object.getString("is_get");
    }

    public String getGfid() {
        return gfid;
    }

    public void setGfid(String gfid) {
        this.gfid = gfid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReceive_way() {
        return receive_way;
    }

    public void setReceive_way(String receive_way) {
        this.receive_way = receive_way;
    }

    public String getCard_count() {
        return card_count;
    }

    public void setCard_count(String card_count) {
        this.card_count = card_count;
    }

    public String getIs_get() {
        return is_get;
    }

    public void setIs_get(String is_get) {
        this.is_get = is_get;
    }
}
