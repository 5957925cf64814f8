// Stand-in for the push SDK's message (com.pushwoosh), which is not served in the version that this app calls.
// It holds the data of one push, as the push service delivers it.
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {
    private final Bundle data;

    public PushMessage(Bundle data) {
        this.data = data;
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        for (String key : data.keySet()) {
            json.put(key, data.get(key));
        }
        return new JSONObject(json);
    }
}
