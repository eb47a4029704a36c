/*
 * Turns JSON reply text into an HCResponseInfo: code as a string, plus every top-level entry with
 * code included. Bad JSON or a missing code throws JSONException.
 */
package com.velbefen.privatenutritionist.activity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HCResponseParser {

    public HCResponseInfo parse(String in_text) throws JSONException {
        JSONObject j_obj = new JSONObject(in_text);
        HCResponseInfo info = new HCResponseInfo();
        info.code = j_obj.getString("code");
        Iterator<String> keys = j_obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            info.optKeyValues.put(key, j_obj.get(key));
        }
        return info;
    }
}
