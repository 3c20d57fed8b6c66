/*
 * Turns any object into a JSON string, using a new default Gson on each call.
 */
package com.milera.iasnative.util;

import com.google.gson.Gson;

public class JsonUtils {
    public static String toJson(Object o) {
        return new Gson().toJson(o);
    }
}
