/*
 * Base analytics event: a name plus the wall-clock milliseconds taken when the object is built,
 * which toJson writes under the keys event and time.
 */
package com.cocos.analytics.event;

import com.cocos.analytics.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private final String name;
    private final long time = System.currentTimeMillis();

    public Event(String name) {
        this.name = name;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", name);
            json.put("time", time);
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        return json;
    }
}
