/*
 * Reads a JSON key, returning Java null for both a missing key and JSON null.
 */
package com.velbefen.privatenutritionist.activity;

import org.json.JSONObject;

public class HCObject {

    public static Object json_getObjectOrNull(JSONObject in_obj, String in_key) {
        Object value = in_obj.opt(in_key);
        return value == JSONObject.NULL ? null : value;
    }
}
