/*
 * An event named heartbeat that also records the app's package name; toJson adds an app key to the
 * base JSON, so its output holds event, time and app.
 */
package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatEvent extends Event {
    private final String app;

    public HeartbeatEvent(Context context) {
        super("heartbeat");
        app = context.getPackageName();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("app", app);
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        return json;
    }
}
