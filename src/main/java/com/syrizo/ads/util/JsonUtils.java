/*
 * Fills one missing key in a JSON object from a defaults object and leaves keys it already has.
 * Example: with obj {a:1} and def {a:2,b:3}, key a stays 1 and key b becomes 3.
 */
package com.syrizo.ads.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Copies def's value for key into obj only when obj lacks the key and def has it.
     */
    public static void merge(JSONObject obj, JSONObject def, String key) throws JSONException {
        if (!obj.has(key) && def.has(key)) {
            obj.put(key, def.get(key));
        }
    }
}
